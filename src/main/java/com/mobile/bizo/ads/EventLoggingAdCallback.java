/*
 * Turns each AdCallback event into a Firebase Analytics event named ad_opened, ad_closed or
 * ad_reward. Each event carries the placement string given at construction as its "placement"
 * parameter.
 */
package com.mobile.bizo.ads;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Logs each ad event with its placement ("menu", "hd", ...).
 */
public class EventLoggingAdCallback implements IAdManager.AdCallback {
	protected Context context;
	protected String placement;

	public EventLoggingAdCallback(Context context, String placement) {
		this.context = context;
		this.placement = placement;
	}

	protected void logEvent(String name) {
		Bundle params = new Bundle();
		params.putString("placement", placement);
		// The analytics instance is fetched for each event, not stored.
		FirebaseAnalytics.getInstance(context).logEvent(name, params);
	}

	@Override
	public void onAdOpened(IAdManager adManager) {
		logEvent("ad_opened");
	}

	@Override
	public void onAdClosed(IAdManager adManager) {
		logEvent("ad_closed");
	}

	@Override
	public void onRewardGranted(IAdManager adManager) {
		logEvent("ad_reward");
	}
}
