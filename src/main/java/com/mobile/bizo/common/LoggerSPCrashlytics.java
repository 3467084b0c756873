/*
 * Writes each entry to the SharedPreferences log first, then passes the bare message, without
 * counter or time, to the Crashlytics log.
 */
package com.mobile.bizo.common;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * A LoggerSP that also passes each entry to Crashlytics.
 */
public class LoggerSPCrashlytics extends LoggerSP {

	public LoggerSPCrashlytics(Context context, String preferencesName, int maxEntries) {
		super(context, preferencesName, maxEntries);
	}

	@Override
	public synchronized void log(String message) {
		super.log(message);
		FirebaseCrashlytics.getInstance().log(message);
	}
}
