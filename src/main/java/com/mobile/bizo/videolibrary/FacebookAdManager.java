/*
 * Runs Audience Network interstitials through AbstractAdManager's load and show cycle. The
 * constructor starts the first load. requestAd creates and loads a fresh ad and forwards the SDK
 * callbacks to the base class hooks, and showLoadedAd displays the ad. The showing flag separates
 * an error during display, which is reported as a close, from an error while loading, which is
 * reported as a load failure.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.mobile.bizo.ads.AbstractAdManager;

/**
 * Audience Network interstitials.
 */
public class FacebookAdManager extends AbstractAdManager {
	protected String placementId;
	protected InterstitialAd interstitialAd;
	protected boolean showing;

	public FacebookAdManager(Activity activity, String placementId) {
		super(activity);
		this.placementId = placementId;
		loadAd();
	}

	@Override
	protected void requestAd() {
		// Each request destroys the previous ad object before it replaces it.
		destroyInterstitial();
		interstitialAd = new InterstitialAd(activity, placementId);
		interstitialAd.loadAd(interstitialAd.buildLoadAdConfig().withAdListener(new InterstitialAdListener() {
			@Override
			public void onInterstitialDisplayed(Ad ad) {
				onAdOpened();
			}

			@Override
			public void onInterstitialDismissed(Ad ad) {
				showing = false;
				onAdClosed();
			}

			@Override
			public void onError(Ad ad, AdError adError) {
				// An error while the ad is on screen is treated as a close, so the base class's
				// close handling runs rather than its load-failure path.
				if (showing) {
					showing = false;
					onAdClosed();
				} else {
					onAdFailedToLoad();
				}
			}

			@Override
			public void onAdLoaded(Ad ad) {
				FacebookAdManager.this.onAdLoaded();
			}

			@Override
			public void onAdClicked(Ad ad) {
			}

			@Override
			public void onLoggingImpression(Ad ad) {
			}
		}).build());
	}

	@Override
	protected void showLoadedAd() {
		// show() returns false when the ad could not be shown. That case is reported as an
		// immediate close.
		showing = interstitialAd.show();
		if (!showing) {
			onAdClosed();
		}
	}

	protected void destroyInterstitial() {
		if (interstitialAd != null) {
			interstitialAd.destroy();
			interstitialAd = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyInterstitial();
	}
}
