package com.mobile.bizo.ads;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdapter;
import com.mobile.bizo.common.AppLibraryActivity;

import java.util.Map;

public class AdHelper {

	/**
	 * Shows the first ready ad in list order. Returns whether one was shown; only then does the
	 * callback hear about it.
	 */
	public static boolean showFirstAvailableAd(IAdManager.AdCallback callback, IAdManager... adManagers) {
		for (IAdManager adManager : adManagers) {
			if (adManager != null && adManager.showAd(callback)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Where GDPR applies and personalized ads were not accepted, AdMob is asked for
	 * non-personalized ads ("npa"="1").
	 */
	static AdRequest createAdRequest(Context context, Map<Class<? extends MediationAdapter>, Bundle> customExtras) {
		AdRequest.Builder builder = new AdRequest.Builder();
		Bundle admobExtras = new Bundle();
		if (customExtras != null) {
			for (Map.Entry<Class<? extends MediationAdapter>, Bundle> entry : customExtras.entrySet()) {
				if (entry.getKey() == AdMobAdapter.class) {
					admobExtras.putAll(entry.getValue());
				} else {
					builder.addNetworkExtrasBundle(entry.getKey(), entry.getValue());
				}
			}
		}
		if (AppLibraryActivity.isGDPRRequired(context) && !AppLibraryActivity.isPersonalizedAdsAccepted(context)) {
			admobExtras.putString("npa", "1");
		}
		if (!admobExtras.isEmpty()) {
			builder.addNetworkExtrasBundle(AdMobAdapter.class, admobExtras);
		}
		return builder.build();
	}
}
