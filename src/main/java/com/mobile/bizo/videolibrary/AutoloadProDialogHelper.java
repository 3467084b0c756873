/*
 * Decides whether a launch intent or a push message carries the autoload flag, which counts only
 * when its value, trimmed, equals "1". A missing intent, missing extras or data, or an absent or
 * empty key all give false. For a message whose key is present and non-empty, the notification
 * with id 1000 is also displayed, whether or not the flag is "1", unless the app reports that the
 * frame chooser is open.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.mobile.bizo.notifications.NotificationDisplay;

public class AutoloadProDialogHelper {

	public static final String AUTOLOAD_KEY = "autoload_pro_dialog";
	public static final String TRUE_VALUE = "1";

	public static boolean isAutoloadIntent(Context context, Intent intent) {
		if (intent == null || intent.getExtras() == null) {
			return false;
		}

		String value = intent.getStringExtra(AUTOLOAD_KEY);
		if (!TextUtils.isEmpty(value)) {
			try {
				return TRUE_VALUE.equals(value.trim());
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	public static boolean isAutoloadMessage(Context context, RemoteMessage remoteMessage) {

		if (remoteMessage == null || remoteMessage.getData() == null) {
			return false;
		}

		String value = remoteMessage.getData().get(AUTOLOAD_KEY);
		if (!TextUtils.isEmpty(value)) {
			try {
				boolean result = TRUE_VALUE.equals(value.trim());
				// The cast assumes the application context is a VideoLibraryApp; if it fails, the
				// catch returns false before any notification is shown.
				if (!((VideoLibraryApp) context.getApplicationContext()).isFrameChooserOpen()) {
					NotificationDisplay.show(context, 1000, remoteMessage);
				}
				return result;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

}
