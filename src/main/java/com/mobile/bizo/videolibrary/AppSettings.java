package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App state published for the libraries in preferences: whether the app has been run and
 * whether the user has the pro version.
 */
public class AppSettings {
	private static final String PREFS_NAME = "appSettings";
	private static final String FIRST_RUN_KEY = "firstRun";
	private static final String PREMIUM_KEY = "premium";

	protected final Context context;

	public AppSettings(Context context) {
		this.context = context;
	}

	protected SharedPreferences getPreferences() {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public void setFirstRun(boolean firstRun) {
		getPreferences().edit().putBoolean(FIRST_RUN_KEY, firstRun).apply();
	}

	public void setPremium(boolean premium) {
		getPreferences().edit().putBoolean(PREMIUM_KEY, premium).apply();
	}
}
