/*
 * Sends AcraLogger's key-value data and reports to Firebase Crashlytics, storing each pair as a
 * custom key and recording each throwable as a non-fatal exception.
 */
package com.mobile.bizo.common;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * An AcraLogger that writes to Crashlytics instead.
 */
public class CrashlyticsLogger extends AcraLogger {

	public CrashlyticsLogger(String keyPrefix) {
		super(keyPrefix);
	}

	@Override
	protected void putData(String key, String value) {
		FirebaseCrashlytics.getInstance().setCustomKey(key, value);
	}

	@Override
	public void sendReport(Throwable throwable) {
		FirebaseCrashlytics.getInstance().recordException(throwable);
	}
}
