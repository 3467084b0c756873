package com.mobile.bizo.videolibrary;

import android.content.Context;

/**
 * Process-wide count of jobs (a conversion, a clean-up) that a new processing should wait for.
 */
public class ProcessingState {
	private static final ProcessingState instance = new ProcessingState();

	private int busyCount;

	public static ProcessingState getInstance() {
		return instance;
	}

	public synchronized void setBusy(boolean busy) {
		busyCount = Math.max(0, busyCount + (busy ? 1 : -1));
	}

	public synchronized boolean isBusy(Context context) {
		return busyCount > 0;
	}
}
