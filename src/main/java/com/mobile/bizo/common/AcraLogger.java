package com.mobile.bizo.common;

import org.acra.ACRA;

/**
 * Adds custom data to the next crash report and sends reports through ACRA. Keys get the prefix
 * given to the constructor; values longer than the set maximum are cut.
 */
public class AcraLogger {
	protected final String keyPrefix;
	protected int maxCustomDataLength = Integer.MAX_VALUE;
	protected int truncateLength = Integer.MAX_VALUE;

	public AcraLogger(String keyPrefix) {
		this.keyPrefix = keyPrefix;
	}

	/**
	 * A value longer than maxLength is cut to its first truncateLength characters.
	 */
	public void setMaxCustomDataLength(int maxLength, int truncateLength) {
		this.maxCustomDataLength = maxLength;
		this.truncateLength = truncateLength;
	}

	public void putCustomData(String key, Object value) {
		String text = String.valueOf(value);
		if (text.length() > maxCustomDataLength) {
			text = text.substring(0, Math.min(truncateLength, text.length()));
		}
		putData(keyPrefix + key, text);
	}

	protected void putData(String key, String value) {
		ACRA.getErrorReporter().putCustomData(key, value);
	}

	public void sendReport(Throwable throwable) {
		ACRA.getErrorReporter().handleSilentException(throwable);
	}
}
