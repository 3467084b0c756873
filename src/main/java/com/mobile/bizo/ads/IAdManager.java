package com.mobile.bizo.ads;

/**
 * One source of fullscreen ads.
 */
public interface IAdManager {

	interface AdCallback {
		void onAdOpened(IAdManager adManager);

		void onAdClosed(IAdManager adManager);

		void onRewardGranted(IAdManager adManager);
	}

	void loadAd();

	boolean isAdReady();

	/**
	 * Shows the loaded ad. Returns false if none was ready; otherwise the callback hears onAdClosed
	 * once the ad is gone or could not be shown.
	 */
	boolean showAd(AdCallback callback);
}
