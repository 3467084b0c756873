package com.mobile.bizo.social;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Hands each push message to the callback the application supplies.
 */
public class AppFirebaseMessagingService extends FirebaseMessagingService {

	public interface MessagingCallback {
		/**
		 * Returns true when the message has been consumed.
		 */
		boolean handleMessage(RemoteMessage remoteMessage);
	}

	private static volatile MessagingCallback messagingCallback;

	public static void setMessagingCallback(MessagingCallback callback) {
		messagingCallback = callback;
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		MessagingCallback callback = messagingCallback;
		if (callback != null) {
			callback.handleMessage(remoteMessage);
		}
	}
}
