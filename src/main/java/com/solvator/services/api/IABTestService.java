/*
 * Contract for refreshing and reading per-user A/B test data.
 */
package com.solvator.services.api;

import com.solvator.services.api.model.abtest.UserDataModel;

public interface IABTestService {

	public void updateUserData();

	public UserDataModel getUserData();

}
