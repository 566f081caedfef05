package com.solvator.services.api.model.abtest;

/**
 * What the A/B test service returns for a user.
 */
public class UserDataModel {

	private String userId;
	private String group;

	public String getUserId() {
		return userId;
	}

	public String getGroup() {
		return group;
	}
}
