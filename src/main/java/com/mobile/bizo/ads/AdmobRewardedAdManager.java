/*
 * Loads and shows AdMob rewarded ads through AbstractAdManager's cycle, and loads the first ad as
 * soon as the manager is built. The loaded RewardedAd is held until showAd. Showing hands it to
 * the SDK together with the shared fullscreen callback, so dismissal or a failed show loads the
 * next ad. The SDK's reward listener forwards to onRewardGranted, which reaches the AdCallback
 * given to showAd.
 */
package com.mobile.bizo.ads;

import android.app.Activity;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * AdMob rewarded ads; the reward reaches the callback's onRewardGranted.
 */
public class AdmobRewardedAdManager extends AbstractAdManager {
	protected String adUnitId;
	protected RewardedAd rewardedAd;

	public AdmobRewardedAdManager(Activity activity, String adUnitId) {
		super(activity);
		this.adUnitId = adUnitId;
		// This runs after adUnitId is set because requestAd reads it.
		loadAd();
	}

	@Override
	protected void requestAd() {
		// No network extras are passed, but the request still asks for non-personalized ads when
		// GDPR requires it.
		RewardedAd.load(activity, adUnitId, AdHelper.createAdRequest(activity, null), new RewardedAdLoadCallback() {
			@Override
			public void onAdLoaded(RewardedAd ad) {
				rewardedAd = ad;
				AdmobRewardedAdManager.this.onAdLoaded();
			}

			@Override
			public void onAdFailedToLoad(LoadAdError error) {
				AdmobRewardedAdManager.this.onAdFailedToLoad();
			}
		});
	}

	@Override
	protected void showLoadedAd() {
		RewardedAd ad = rewardedAd;
		// The field is cleared before show so each ad object is used once.
		rewardedAd = null;
		ad.setFullScreenContentCallback(createFullScreenContentCallback());
		ad.show(activity, new OnUserEarnedRewardListener() {
			@Override
			public void onUserEarnedReward(RewardItem reward) {
				onRewardGranted();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		rewardedAd = null;
	}
}
