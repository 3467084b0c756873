/*
 * Posts a notification for a push message whose data map supplies the title, the text and every
 * extra of an intent that opens the app's launch activity. Tapping fires that intent through a
 * PendingIntent keyed by the notification id, and the notification then cancels itself.
 */
package com.mobile.bizo.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.mobile.bizo.common.Util;

import java.util.Map;

/**
 * Shows a push message as a notification. The message's "title" and "body" fields are shown, and
 * every data field becomes an extra of the launch intent.
 */
public class NotificationDisplay {
	public static final String CHANNEL_ID = "push_messages";
	public static final String CHANNEL_NAME = "Messages";

	public static void show(Context context, int notificationId, RemoteMessage remoteMessage) {
		Map<String, String> data = remoteMessage.getData();

		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Every data entry is copied as a string extra, title and body included.
		for (Map.Entry<String, String> entry : data.entrySet()) {
			launchIntent.putExtra(entry.getKey(), entry.getValue());
		}
		// notificationId is also the request code, so each id gets its own PendingIntent; reusing
		// an id with FLAG_UPDATE_CURRENT overwrites the earlier extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, launchIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | Util.getPendingIntentMutabilityFlag(false));

		// Without a title the app's label is shown; a missing body leaves the text null.
		String title = data.get("title");
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(title != null ? title : context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(data.get("body"))
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from API 26; creating the same channel id on every call still leaves
		// a single channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));
		}
		// Posting under an id already shown replaces that notification.
		notificationManager.notify(notificationId, builder.build());
	}
}
