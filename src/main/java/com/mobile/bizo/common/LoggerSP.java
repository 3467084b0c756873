/*
 * Each entry goes to slot log_(counter % maxEntries), prefixed with its counter and a timestamp,
 * so old slots are overwritten in a ring and order can be rebuilt from the counters.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A log kept in SharedPreferences, so that crash reports can attach it; holds the last maxEntries entries.
 */
public class LoggerSP {
	protected static final String COUNTER_KEY = "counter";
	protected static final String ENTRY_KEY_PREFIX = "log_";

	protected final SharedPreferences preferences;
	protected final int maxEntries;

	public LoggerSP(Context context, String preferencesName, int maxEntries) {
		this.preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		this.maxEntries = maxEntries;
	}

	public synchronized void log(String message) {
		// Example: with maxEntries 3 and counter 4, the entry goes to log_1 and replaces entry 1;
		// maxEntries must be positive.
		int counter = preferences.getInt(COUNTER_KEY, 0);
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
		// apply writes in the background; the synchronized method keeps the read-and-increment of
		// the counter atomic within one instance.
		preferences.edit()
				.putString(ENTRY_KEY_PREFIX + (counter % maxEntries), counter + " " + time + " " + message)
				.putInt(COUNTER_KEY, counter + 1)
				.apply();
	}
}
