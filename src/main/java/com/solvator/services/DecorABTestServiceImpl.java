/*
 * Holds per-user A/B test data, loading the last saved JSON from shared preferences at
 * construction and refreshing it from the server on request. The refresh runs asynchronously
 * through Ajax.get. Only a response that parses replaces both the in-memory model and the saved
 * copy. getUserData returns whatever was last parsed, and is null until a saved or fetched
 * response has parsed.
 */
package com.solvator.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.solvator.services.api.IABTestService;
import com.solvator.services.api.http.Ajax;
import com.solvator.services.api.http.AjaxCallback;
import com.solvator.services.api.model.abtest.UserDataModel;

public class DecorABTestServiceImpl implements IABTestService {
	private static final String SERVICE_URL = "http://www.app-vendor.example/decor/service/abtest/userdata/";
	/**
	 * Preferences file name; the key inside it uses the same string.
	 */
	private static final String ABTEST_PREFERENCES_KEY = "ABTestData";
	private static final String ABTEST_DATA_KEY = "ABTestData";

	private static final String TAG = "abtest-service";

	/**
	 * Stays null if nothing is stored or the stored JSON fails to parse.
	 */
	private UserDataModel userDataModel;
	private Context context;
	private String userId;
	private SharedPreferences preferences;

	public DecorABTestServiceImpl(Context context, String userId) {
		this.context = context;
		this.userId = userId;

		// Read at construction so getUserData has a value before any network refresh returns.
		preferences = this.context.getSharedPreferences(ABTEST_PREFERENCES_KEY, Context.MODE_PRIVATE);
		String lastAbDataStr = preferences.getString(ABTEST_DATA_KEY, null);
		if (lastAbDataStr != null) {
			try {
				userDataModel = new Gson().fromJson(lastAbDataStr, UserDataModel.class);
			} catch (Exception ex) {
				Log.d(TAG, "last abtest data is corrupted");
			}
		}
	}

	@Override
	public void updateUserData() {
		// userId is appended straight onto the URL path. Only success is overridden, so errors and
		// timeouts leave the model and saved copy unchanged.
		Ajax.get(SERVICE_URL + userId, new AjaxCallback() {
			@Override
			public void success(String response) {
				// Parsed before it is kept, so a malformed answer leaves the stored data as it was.
				try {
					userDataModel = new Gson().fromJson(response, UserDataModel.class);
					// The raw response text is saved, not a re-serialized model; commit writes
					// synchronously.
					preferences.edit().putString(ABTEST_DATA_KEY, response).commit();
				} catch (Exception ex) {
					Log.d(TAG, "abtest data is corrupted");
				}
			}

		});
	}

	@Override
	public UserDataModel getUserData() {
		return userDataModel;
	}
}
