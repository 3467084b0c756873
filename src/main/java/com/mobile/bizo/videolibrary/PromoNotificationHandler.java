package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.mobile.bizo.notifications.NotificationDisplay;

/**
 * Handles pushes that promote an example video. The data key "promo_example_id" holds the video
 * id; the notification opens the app with the same data as extras.
 */
public class PromoNotificationHandler {

	public static final String EXAMPLE_ID_KEY = "promo_example_id";
	protected static final int NOTIFICATION_ID = 1002;

	public static boolean handleMessage(Context context, RemoteMessage remoteMessage) {
		if (remoteMessage == null || remoteMessage.getData() == null
				|| TextUtils.isEmpty(remoteMessage.getData().get(EXAMPLE_ID_KEY))) {
			return false;
		}
		if (!((VideoLibraryApp) context.getApplicationContext()).isFrameChooserOpen()) {
			NotificationDisplay.show(context, NOTIFICATION_ID, remoteMessage);
		}
		return true;
	}

	public static String getExampleIdFromIntent(Context context, Intent intent) {
		return intent != null ? intent.getStringExtra(EXAMPLE_ID_KEY) : null;
	}
}
