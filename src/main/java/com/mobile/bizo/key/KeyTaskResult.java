package com.mobile.bizo.key;

/**
 * Outcome of a KeyTask. The data is the task's own result object (for KeyModuleTask a
 * KeyModuleResult).
 */
public class KeyTaskResult {
	private final boolean success;
	private final Object data;
	
	public KeyTaskResult(boolean success, Object data) {
		this.success = success;
		this.data = data;
	}
	
	public boolean isSuccess() {
		return success;
	}
	
	public Object getData() {
		return data;
	}
}
