/*
 * Holds a shared constant: the intent action string for multiprovider access data.
 */
package com.mobile.bizo.loop;

public final class MultiProviderConstants {
	
	public static final class AccessData {
		public static final String accessDataAction = "com.mobile.bizo.loop.multiprovider.ACCESS_DATA";
	}
	
}
