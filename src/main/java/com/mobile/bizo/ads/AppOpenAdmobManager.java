/*
 * Shows AdMob app-open ads when the app comes back to the foreground. The manager created with
 * first=true registers for activity lifecycle events and counts started activities. When that
 * count goes from zero to one, it shows its own loaded ad, or else the ad of the manager created
 * with first=false, which is stored in a static field. Each manager keeps at most one ad and loads
 * a new one after its ad is dismissed or fails to show. A static flag keeps a second ad from
 * showing while one is on screen.
 */
package com.mobile.bizo.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * AdMob app-open ads, shown when the app returns from the background. The first manager watches
 * the app; a second one keeps a spare ad that is shown when the first has none ready.
 */
public class AppOpenAdmobManager implements Application.ActivityLifecycleCallbacks {

	public interface AdAboutToShowCallback {
		/**
		 * Returns false to stop the ad from showing.
		 */
		boolean onAdAboutToShow();
	}

	/**
	 * Holds only the most recent manager created with first=false.
	 */
	private static AppOpenAdmobManager alternative;
	/**
	 * Shared by all managers. It is set in show and cleared only by that ad's dismiss or failure
	 * callback.
	 */
	private static boolean adShowing;

	protected Application application;
	protected String adUnitId;
	protected AdAboutToShowCallback adAboutToShowCallback;
	protected AppOpenAd appOpenAd;
	protected boolean loading;
	// Managers are created while an activity of the app is in the foreground.
	protected int startedCount = 1;

	public AppOpenAdmobManager(Application application, String adUnitId, boolean first) {
		this.application = application;
		this.adUnitId = adUnitId;
		if (first) {
			// Only the first manager counts activities. The alternative never reacts to lifecycle
			// events and shows only when the first one picks it.
			application.registerActivityLifecycleCallbacks(this);
		} else {
			alternative = this;
		}
		loadAd();
	}

	public void setAdAboutToShowCallback(AdAboutToShowCallback callback) {
		this.adAboutToShowCallback = callback;
	}

	protected void loadAd() {
		// Keeps each manager to at most one ad that is loaded or loading.
		if (loading || appOpenAd != null) {
			return;
		}
		loading = true;
		AppOpenAd.load(application, adUnitId, AdHelper.createAdRequest(application, null), AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
				new AppOpenAd.AppOpenAdLoadCallback() {
					@Override
					public void onAdLoaded(AppOpenAd ad) {
						loading = false;
						appOpenAd = ad;
					}

					@Override
					public void onAdFailedToLoad(LoadAdError error) {
						// A failure only clears the flag; the next return to the foreground tries
						// again through showAdIfAvailable.
						loading = false;
					}
				});
	}

	protected void showAdIfAvailable(Activity activity) {
		// The callback is asked before any ad is looked for, so it runs on every return to the
		// foreground, even when no ad is loaded.
		if (adShowing || (adAboutToShowCallback != null && !adAboutToShowCallback.onAdAboutToShow())) {
			return;
		}
		// The own ad comes first. Example: this manager has none and the alternative has one, so
		// the alternative's ad shows. If neither has one, both start loading and nothing shows
		// this time.
		AppOpenAdmobManager source = appOpenAd != null ? this : (alternative != null && alternative.appOpenAd != null ? alternative : null);
		if (source == null) {
			loadAd();
			if (alternative != null) {
				alternative.loadAd();
			}
			return;
		}
		// show runs on the manager that owns the ad, so that manager's field is cleared and that
		// manager reloads.
		source.show(activity);
	}

	protected void show(Activity activity) {
		AppOpenAd ad = appOpenAd;
		appOpenAd = null;
		adShowing = true;
		ad.setFullScreenContentCallback(new FullScreenContentCallback() {
			@Override
			public void onAdDismissedFullScreenContent() {
				// Clearing the flag lets the next return to the foreground show again, and loading
				// refills this manager.
				adShowing = false;
				loadAd();
			}

			@Override
			public void onAdFailedToShowFullScreenContent(AdError error) {
				adShowing = false;
				loadAd();
			}
		});
		ad.show(activity);
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// Post-increment means the ad is offered only when the count was 0. Example: the count
		// starts at 1; the only activity stops, giving 0; on return it starts again, going from 0
		// to 1, and the ad is offered. Moving between activities usually starts the next one
		// before the previous one stops, giving 1, then 2, then 1, so no ad shows.
		if (startedCount++ == 0) {
			showAdIfAvailable(activity);
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// Stops made by activities that started before registration would take the count below
		// zero.
		startedCount--;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
