package com.mobile.bizo.common;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.regex.Pattern;

/**
 * Reads Firebase Remote Config values. The given default is returned when remote config is off
 * for the app, or when the key has no value of the asked type.
 */
public class FirebaseHelper {
	private static final Pattern TRUE_PATTERN = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
	private static final Pattern FALSE_PATTERN = Pattern.compile("^(0|false|f|no|n|off)$", Pattern.CASE_INSENSITIVE);

	public static boolean getFCMBoolean(Context context, String key, boolean defaultValue) {
		String value = getValue(context, key);
		if (value != null && TRUE_PATTERN.matcher(value).matches()) {
			return true;
		}
		if (value != null && FALSE_PATTERN.matcher(value).matches()) {
			return false;
		}
		return defaultValue;
	}

	public static long getFCMLong(Context context, String key, long defaultValue) {
		String value = getValue(context, key);
		try {
			return value != null ? Long.parseLong(value.trim()) : defaultValue;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static String getFCMString(Context context, String key, String defaultValue) {
		String value = getValue(context, key);
		return value != null ? value : defaultValue;
	}

	/**
	 * Null when remote config is off or the key is unset (remote config gives "" then).
	 */
	private static String getValue(Context context, String key) {
		Context appContext = context.getApplicationContext();
		if (appContext instanceof AppLibraryApp && !((AppLibraryApp) appContext).isFirebaseRemoteConfigEnabled()) {
			return null;
		}
		String value = FirebaseRemoteConfig.getInstance().getString(key);
		return TextUtils.isEmpty(value) ? null : value;
	}
}
