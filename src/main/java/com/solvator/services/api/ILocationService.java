/*
 * Contract for reading the device's most recently obtained location.
 */
package com.solvator.services.api;

import android.location.Location;

public interface ILocationService {

	public Location getCurrentLocation();

}
