package com.solvator.petmatchapp;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvator.services.api.SFApi;
import com.solvator.services.utils.ImageLoader;

/**
 * Holds the application context, the shared image loader and what the app remembers about its
 * user in preferences.
 */
public class Application extends android.app.Application {

	private static final String PREFERENCES_NAME = "PetMatch";
	private static final String FIRST_TIME_PREFIX = "firstTime.";
	private static final String USER_RATED_KEY = "userRated";
	private static final String CANCEL_RATE_COUNTER_KEY = "userCancelRateCounter";
	private static final String SEARCH_COUNTER_KEY = "searchCounter";

	public static ImageLoader imageLoader;

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		init();
	}

	/**
	 * Builds the image loader and the services once; later calls keep what is there.
	 */
	public static void init() {
		if (imageLoader == null) {
			imageLoader = new ImageLoader();
		}
		SFApi.init(context);
	}

	/**
	 * True the first time it is asked for a key, false ever after.
	 */
	public static boolean isFirstTime(String key) {
		if (getPreferences().getBoolean(FIRST_TIME_PREFIX + key, true)) {
			getPreferences().edit().putBoolean(FIRST_TIME_PREFIX + key, false).commit();
			return true;
		}
		return false;
	}

	public static boolean isUserRated() {
		return getPreferences().getBoolean(USER_RATED_KEY, false);
	}

	public static void setUserRated() {
		getPreferences().edit().putBoolean(USER_RATED_KEY, true).commit();
	}

	public static int getUserCancelRateCounter() {
		return getPreferences().getInt(CANCEL_RATE_COUNTER_KEY, 0);
	}

	public static void updateUserCancelRateCounter(int counter) {
		getPreferences().edit().putInt(CANCEL_RATE_COUNTER_KEY, counter).commit();
	}

	public static int getSearchCounter() {
		return getPreferences().getInt(SEARCH_COUNTER_KEY, 0);
	}

	public static void updateSearchCounter(int counter) {
		getPreferences().edit().putInt(SEARCH_COUNTER_KEY, counter).commit();
	}

	private static SharedPreferences getPreferences() {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
