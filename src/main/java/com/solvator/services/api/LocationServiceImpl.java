/*
 * Obtains a single network-provider location fix. The constructor registers for updates, and the
 * first fix is stored and unregisters the listener. getCurrentLocation returns null until that fix
 * arrives. If the provider becomes enabled while no fix exists, it registers again.
 */
package com.solvator.services.api;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

public class LocationServiceImpl implements LocationListener, ILocationService {

	private static final String TAG = "location-service";

	private Location location = null;
	private Context context;
	private LocationManager locationManager;

	protected LocationServiceImpl(Context context) {
		this.context = context;
		locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
		requestLocation();
	}

	public void requestLocation() {
		try {
			// Asks for updates no more often than every 400 ms and 1000 m. The
			// IllegalArgumentException raised when the provider is unavailable is caught, so the
			// service simply stays without a location.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 400, 1000, this);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "can't get location");
		}
	}

	@Override
	public Location getCurrentLocation() {
		return location;
	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
		// Unregistering after the first fix makes this one-shot until requestLocation is called
		// again.
		locationManager.removeUpdates(this);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
		if (location == null) {
			requestLocation();
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
