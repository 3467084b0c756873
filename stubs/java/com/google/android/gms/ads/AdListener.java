// Stand-in for the Google Mobile Ads SDK (not served): interstitial and rewarded ads load and, shown, play at once;
// banner, native and app-open ads never fill.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdClicked() {
	}

	public void onAdClosed() {
	}

	public void onAdFailedToLoad(LoadAdError error) {
	}

	public void onAdImpression() {
	}

	public void onAdLoaded() {
	}

	public void onAdOpened() {
	}
}
