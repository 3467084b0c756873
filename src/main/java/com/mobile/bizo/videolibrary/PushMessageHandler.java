package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.mobile.bizo.notifications.NotificationDisplay;

/**
 * Handles promo pushes. A push whose data holds "promo_sub_hours" starts the promo subscription
 * offer for that many hours; its notification opens the app with the same data as extras.
 */
public class PushMessageHandler {

	public static final String PROMO_HOURS_KEY = "promo_sub_hours";
	protected static final int NOTIFICATION_ID = 1001;

	public static boolean handleMessage(Context context, RemoteMessage remoteMessage) {
		if (remoteMessage == null || remoteMessage.getData() == null) {
			return false;
		}
		long hours = parseHours(remoteMessage.getData().get(PROMO_HOURS_KEY));
		if (hours <= 0) {
			return false;
		}
		UsageStore.setPromoSubscriptionDuration(context, hours * 60 * 60 * 1000);
		if (!((VideoLibraryApp) context.getApplicationContext()).isFrameChooserOpen()) {
			NotificationDisplay.show(context, NOTIFICATION_ID, remoteMessage);
		}
		return true;
	}

	protected static long parseHours(String value) {
		if (TextUtils.isEmpty(value)) {
			return 0;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * True when the activity was opened from a promo push.
	 */
	public static boolean isPushIntent(Context context, Intent intent) {
		return intent != null && parseHours(intent.getStringExtra(PROMO_HOURS_KEY)) > 0;
	}

	public static CountDownTimer startCountdown(Context context, TextView textView) {
		return NewUserPromoHelper.startCountdown(UsageStore.getPromoSubscriptionEndTime(context), textView);
	}

	/**
	 * The promo saving in percent, rounded; null when a price is unknown.
	 */
	public static Integer getDiscountPercent(Context context, long basePriceMicros, long promoPriceMicros) {
		if (basePriceMicros <= 0 || promoPriceMicros <= 0) {
			return null;
		}
		return Math.round(100f * (basePriceMicros - promoPriceMicros) / basePriceMicros);
	}
}
