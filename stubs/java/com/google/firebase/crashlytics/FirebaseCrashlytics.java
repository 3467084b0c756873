// Stand-in for Firebase Crashlytics (not served): keys, messages and exceptions go to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
	private static final String TAG = "FirebaseCrashlytics";
	private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

	private FirebaseCrashlytics() {
	}

	public static FirebaseCrashlytics getInstance() {
		return instance;
	}

	public void setCustomKey(String key, String value) {
		Log.i(TAG, "key " + key + "=" + value);
	}

	public void log(String message) {
		Log.i(TAG, message);
	}

	public void recordException(Throwable throwable) {
		Log.e(TAG, "non-fatal", throwable);
	}
}
