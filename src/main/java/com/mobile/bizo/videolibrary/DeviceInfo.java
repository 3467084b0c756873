package com.mobile.bizo.videolibrary;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;

public class DeviceInfo {

	/**
	 * Bytes this app may still write on the volume holding dir; 0 when dir does not exist.
	 */
	public static long getAvailableSpace(File dir) {
		return dir.getUsableSpace();
	}

	public static long getMaxMemory() {
		return Runtime.getRuntime().maxMemory();
	}

	/**
	 * Total RAM of the device in bytes.
	 */
	public static long getDeviceMemory(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		return memoryInfo.totalMem;
	}
}
