/*
 * Loads and shows AdMob interstitials through AbstractAdManager's load and show cycle, which keeps
 * the loading and loaded flags. This class holds the SDK's ad object from load until show. It adds
 * showFullscreenAdAsync, a single request that waits for a load under a timeout. The pending
 * AdmobCallback is kept in fullscreenCallback, and whichever comes first of load, failure or timer
 * clears it and reports.
 */
package com.mobile.bizo.ads;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationAdapter;

import java.util.Map;

/**
 * AdMob interstitials.
 */
public class AdManager extends AbstractAdManager {

	public interface AdmobCallback {
		/**
		 * Returns whether the ad should be shown now.
		 */
		boolean onAdLoaded(IAdManager adManager);

		void onAdFailedToLoad(IAdManager adManager);

		void onTimeoutReached(IAdManager adManager);

		void onAdsDisabled(IAdManager adManager);
	}

	protected String adUnitId;
	protected Map<Class<? extends MediationAdapter>, Bundle> customExtras;
	protected InterstitialAd interstitialAd;

	/**
	 * The handler is bound to the main looper, so the timeout always runs on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdmobCallback fullscreenCallback;

	public AdManager(Activity activity, String adUnitId) {
		this(activity, adUnitId, null);
	}

	public AdManager(Activity activity, String adUnitId, Map<Class<? extends MediationAdapter>, Bundle> customExtras) {
		this(activity, adUnitId, customExtras, true);
	}

	/**
	 * @param loadNow whether to load at once; otherwise the first load waits for loadAd()
	 */
	public AdManager(Activity activity, String adUnitId, Map<Class<? extends MediationAdapter>, Bundle> customExtras, boolean loadNow) {
		super(activity);
		this.adUnitId = adUnitId;
		this.customExtras = customExtras;
		if (loadNow) {
			// This runs after the fields are set because requestAd reads adUnitId and
			// customExtras.
			loadAd();
		}
	}

	@Override
	protected void requestAd() {
		InterstitialAd.load(activity, adUnitId, AdHelper.createAdRequest(activity, customExtras), new InterstitialAdLoadCallback() {
			@Override
			public void onAdLoaded(InterstitialAd ad) {
				interstitialAd = ad;
				AdManager.this.onAdLoaded();
			}

			@Override
			public void onAdFailedToLoad(LoadAdError error) {
				AdManager.this.onAdFailedToLoad();
			}
		});
	}

	@Override
	protected void showLoadedAd() {
		InterstitialAd ad = interstitialAd;
		// The field is cleared before showing so one ad object is shown only once. The base class
		// has already set loaded to false.
		interstitialAd = null;
		// Both dismissal and a failed show end in onAdClosed, which loads the next ad.
		ad.setFullScreenContentCallback(createFullScreenContentCallback());
		ad.show(activity);
	}

	/**
	 * Loads an ad and shows it if the callback agrees. The callback hears exactly one of its
	 * outcomes; after a timeout a late ad stays loaded for later use.
	 */
	public void showFullscreenAdAsync(long timeoutMillis, final AdmobCallback callback) {
		if (!isAdsEnabled()) {
			callback.onAdsDisabled(this);
			return;
		}
		// An ad that is already loaded is offered at once without starting the timer. showAd(null)
		// shows it with no AdCallback.
		if (isAdReady()) {
			if (callback.onAdLoaded(this)) {
				showAd(null);
			}
			return;
		}
		// Only one pending request is kept, so a second call replaces the first one.
		fullscreenCallback = callback;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The identity check turns the timer into a no-op once a load or a failure has
				// already reported, or once a newer request has taken over.
				if (fullscreenCallback == callback) {
					fullscreenCallback = null;
					callback.onTimeoutReached(AdManager.this);
				}
			}
		}, timeoutMillis);
		// If a load is already running, loadAd does nothing and the pending callback waits for
		// that load to finish.
		loadAd();
	}

	@Override
	protected void onAdLoaded() {
		super.onAdLoaded();
		AdmobCallback callback = fullscreenCallback;
		fullscreenCallback = null;
		// The field is cleared before the callback is asked, so it cannot report twice. The ad
		// stays loaded if the callback declines or if nothing was pending, for example after a
		// timeout.
		if (callback != null && callback.onAdLoaded(this)) {
			showAd(null);
		}
	}

	@Override
	protected void onAdFailedToLoad() {
		super.onAdFailedToLoad();
		// The failure is reported to a pending request only. The base class has set loadFailed, so
		// the next onResume retries.
		AdmobCallback callback = fullscreenCallback;
		fullscreenCallback = null;
		if (callback != null) {
			callback.onAdFailedToLoad(this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the pending callback also silences a timer that is still queued on the handler.
		fullscreenCallback = null;
		interstitialAd = null;
	}
}
