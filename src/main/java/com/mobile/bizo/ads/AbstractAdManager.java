package com.mobile.bizo.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * A fullscreen ad source bound to an activity. It keeps at most one loaded ad, loads the next one
 * after each show and retries a failed load when the activity resumes.
 */
public abstract class AbstractAdManager implements IAdManager {
	protected Activity activity;

	private boolean loading;
	private boolean loaded;
	private boolean loadFailed;
	private boolean destroyed;
	private AdCallback showCallback;

	public AbstractAdManager(Activity activity) {
		this.activity = activity;
	}

	protected boolean isAdsEnabled() {
		return true;
	}

	/**
	 * Starts the SDK's load; it must end in onAdLoaded or onAdFailedToLoad.
	 */
	protected abstract void requestAd();

	/**
	 * Shows the loaded ad; it must end in onAdClosed.
	 */
	protected abstract void showLoadedAd();

	@Override
	public void loadAd() {
		if (!destroyed && !loading && !loaded && isAdsEnabled()) {
			loading = true;
			loadFailed = false;
			requestAd();
		}
	}

	@Override
	public boolean isAdReady() {
		return !destroyed && loaded && isAdsEnabled();
	}

	@Override
	public boolean showAd(AdCallback callback) {
		if (!isAdReady()) {
			return false;
		}
		loaded = false;
		showCallback = callback;
		showLoadedAd();
		return true;
	}

	public void onPause() {
	}

	public void onResume() {
		if (loadFailed) {
			loadAd();
		}
	}

	public void onDestroy() {
		destroyed = true;
		loaded = false;
		showCallback = null;
	}

	protected void onAdLoaded() {
		loading = false;
		loaded = true;
	}

	protected void onAdFailedToLoad() {
		loading = false;
		loadFailed = true;
	}

	protected void onAdOpened() {
		if (showCallback != null) {
			showCallback.onAdOpened(this);
		}
	}

	protected void onRewardGranted() {
		if (showCallback != null) {
			showCallback.onRewardGranted(this);
		}
	}

	protected void onAdClosed() {
		AdCallback callback = showCallback;
		showCallback = null;
		if (callback != null) {
			callback.onAdClosed(this);
		}
		loadAd();
	}

	protected FullScreenContentCallback createFullScreenContentCallback() {
		return new FullScreenContentCallback() {
			@Override
			public void onAdShowedFullScreenContent() {
				onAdOpened();
			}

			@Override
			public void onAdDismissedFullScreenContent() {
				onAdClosed();
			}

			@Override
			public void onAdFailedToShowFullScreenContent(AdError error) {
				onAdClosed();
			}
		};
	}
}
