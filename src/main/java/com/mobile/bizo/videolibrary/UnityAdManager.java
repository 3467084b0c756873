/*
 * Connects Unity Ads for one placement to the AbstractAdManager lifecycle. requestAd loads the
 * placement and showLoadedAd shows it. Each SDK callback is mapped to onAdLoaded,
 * onAdFailedToLoad, onAdOpened or onAdClosed.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;

import com.mobile.bizo.ads.AbstractAdManager;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

/**
 * Unity Ads for one placement.
 */
public class UnityAdManager extends AbstractAdManager {
	protected String placementId;

	public UnityAdManager(Activity activity, String placementId) {
		super(activity);
		this.placementId = placementId;
		// Loading starts only after placementId is assigned, because requestAd reads it.
		loadAd();
	}

	@Override
	protected void requestAd() {
		UnityAds.load(placementId, new IUnityAdsLoadListener() {
			@Override
			public void onUnityAdsAdLoaded(String placementId) {
				onAdLoaded();
			}

			@Override
			public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
				onAdFailedToLoad();
			}
		});
	}

	@Override
	protected void showLoadedAd() {
		UnityAds.show(activity, placementId, new IUnityAdsShowListener() {
			@Override
			public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
				// A failed show is also reported as closed, so the base class is told the same way
				// as after a completed show.
				onAdClosed();
			}

			@Override
			public void onUnityAdsShowStart(String placementId) {
				onAdOpened();
			}

			// Clicks are not passed on to the base class.
			@Override
			public void onUnityAdsShowClick(String placementId) {
			}

			@Override
			public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
				onAdClosed();
			}
		});
	}
}
