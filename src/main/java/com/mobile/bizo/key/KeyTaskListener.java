package com.mobile.bizo.key;

/**
 * Callbacks of KeyTaskManager, always on the UI thread. Override only what is needed.
 */
public abstract class KeyTaskListener {
	
	public void onStart() {
	}
	
	public void onResult(KeyTaskResult result) {
	}
	
	public void onProgress(String status, Integer percent) {
	}
	
	public void onCancelled() {
	}
}
