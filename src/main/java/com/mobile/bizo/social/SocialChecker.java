package com.mobile.bizo.social;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.RemoteMessage;

/**
 * Remembers whether the user liked the app's page or follows its profile. The server confirms
 * either with a push message whose "social" field is "liked" or "following".
 */
public class SocialChecker {
	public static final String SOCIAL_KEY = "social";
	public static final String LIKED_VALUE = "liked";
	public static final String FOLLOWING_VALUE = "following";
	protected static final String PREFERENCES_NAME = "socialChecker";

	public SocialChecker(Context context) {
	}

	public boolean isLiked(Context context) {
		return getPreferences(context).getBoolean(LIKED_VALUE, false);
	}

	public boolean isFollowing(Context context) {
		return getPreferences(context).getBoolean(FOLLOWING_VALUE, false);
	}

	/**
	 * Returns true when the message was a social confirmation, which is then stored.
	 */
	public boolean handleMessage(Context context, RemoteMessage remoteMessage) {
		String value = remoteMessage.getData().get(SOCIAL_KEY);
		if (LIKED_VALUE.equals(value) || FOLLOWING_VALUE.equals(value)) {
			getPreferences(context).edit().putBoolean(value, true).apply();
			return true;
		}
		return false;
	}

	protected SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
