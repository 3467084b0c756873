/*
 * Shows a full-screen dialog with either a preloaded AdMob banner or a text message with confirm
 * and close buttons, limited by a minimum interval stored in shared preferences. AdHolder starts
 * loading a medium-rectangle ad as soon as it is constructed, so it can be created ahead of time
 * and passed in. tryShow is the entry point: it checks the interval, takes the banner from the
 * holder only if it has loaded, shows the dialog, swaps the ad and content containers and records
 * the show time. The confirm button runs the ActionListener before dismissing.
 */
package com.mobile.bizo.videolibrary;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.widget.TextFitTextView;

public class AdDialog extends Dialog {
	public interface ActionListener {
		void onAction(AdDialog dialog);
	}

	/**
	 * Owns one AdView whose load starts in the constructor. adLoaded becomes true only after the
	 * SDK reports success.
	 */
	public static class AdHolder {
		protected AdView adView;
		protected View.OnClickListener clickListener;
		protected boolean adLoaded;

		public AdHolder(Context context, String adId) {
			// Add an ad
			adView = new AdView(context);
			adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
			adView.setAdUnitId(adId);
			AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

			// When GDPR applies and personalised ads were not accepted, the npa=1 extra asks for
			// non-personalised ads.
			if (AppLibraryActivity.isGDPRRequired(context)
					&& !AppLibraryActivity.isPersonalizedAdsAccepted(context)) {
				Bundle extras = new Bundle();
				extras.putString("npa", "1");

				adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
			}
			adView.setAdListener(new AdListener() {

				@Override
				public void onAdFailedToLoad(LoadAdError adError) {
					super.onAdFailedToLoad(adError);
					adLoaded = false;
				}

				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					adLoaded = true;
				}

				@Override
				public void onAdClicked() {
					super.onAdClicked();
					// Lets whichever dialog currently hosts the banner react to a click; tryShow
					// uses this to dismiss itself.
					if (clickListener != null) {
						clickListener.onClick(adView);
					}
				}

			});
			AdRequest adRequest = adRequestBuilder.build();
			try {
				adView.loadAd(adRequest);
			} catch (Exception ex) {
				// After a throwing load, adView is null while adLoaded stays false, so getAdView
				// never dereferences it.
				adView = null;
			}
		}

		public void setClickListener(View.OnClickListener clickListener) {
			this.clickListener = clickListener;
		}

		public void pauseAd() {
			if (adView != null)
				adView.pause();
		}

		public void resumeAd() {
			if (adView != null)
				adView.resume();
		}

		public AdView getAdView() {
			// Returns null until the ad has loaded. Otherwise the banner is first detached from
			// any earlier parent, because a view can have only one parent and addView would fail.
			if (adLoaded) {
				ViewParent parent = adView.getParent();
				if (parent instanceof ViewGroup) {
					((ViewGroup) parent).removeView(adView);
				}
				return adView;
			}
			return null;
		}
	}

	/**
	 * Minimum time in milliseconds between shows. It is compared with the stored last show time
	 * unless tryShow is forced.
	 */
	protected long minIntervalMs;
	protected String message;
	protected AdHolder adHolder;
	protected ViewGroup adContainer;
	protected ViewGroup contentContainer;
	protected TextFitTextView messageView;
	protected View confirmButton;
	protected View closeButton;
	protected ActionListener callback;

	protected static final String EMPTY_TYPE = "";

	protected static final String KEY_LAST_SHOW_TIME = "lastShowTime";

	public static final String PREFS_NAME = "UsagePreferences";
	protected static final String EMPTY_TAG = "";
	protected static final String EMPTY_EXTRA = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs on the first show(), so these views exist only after that. tryShow relies
		// on this by calling show before touching adContainer.
		setContentView(AppResources.LayoutResources.ad_dialog);
		adContainer = (ViewGroup) findViewById(AppResources.IdResources.ad_dialog_ad_container);
		contentContainer = (ViewGroup) findViewById(AppResources.IdResources.ad_dialog_content);
		messageView = (TextFitTextView) findViewById(AppResources.IdResources.ad_dialog_message);
		// The message is inserted into the ad_dialog_message_format string.
		messageView.setText(getContext().getString(AppResources.StringResources.ad_dialog_message_format, message));
		confirmButton = findViewById(AppResources.IdResources.ad_dialog_confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onAction(AdDialog.this);
				}
				dismiss();
			}
		});
		closeButton = findViewById(AppResources.IdResources.ad_dialog_close);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick (View v){
				dismiss();
			}
		});

		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
	}

	public ActionListener getCallback() {
		return callback;
	}

	protected String getLastShowType() {
		return getPrefs().getString("lastShowType", EMPTY_TYPE);
	}

	protected SharedPreferences getPrefs() {
		return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	protected boolean isIntervalElapsed() {
		// With no stored time, the default of 0 makes the elapsed time equal the full current
		// epoch time, so the first check passes for any realistic interval.
		final long lastShowTime = getPrefs().getLong(KEY_LAST_SHOW_TIME, 0L);
		return (System.currentTimeMillis() - lastShowTime) >= minIntervalMs;
	}

	protected boolean isLastShowTypeEmpty() {
		return EMPTY_TYPE.equals(getLastShowType());
	}

	protected boolean hasNoLastShowType() {
		return EMPTY_TYPE.equals(getLastShowType());
	}

	@Override
	public void show() {
		super.show();
	}

	public AdDialog(Context context, AdHolder holder, String message, long minInterval) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		adHolder = holder;
		this.message = message;
		minIntervalMs = minInterval;
	}

	public void setCallback(ActionListener callback) {
		this.callback = callback;
	}

	protected void saveLastShowTime() {
		getPrefs().edit().putLong(KEY_LAST_SHOW_TIME, System.currentTimeMillis()).apply();
	}

	/**
	 * Returns false without showing in two cases: the interval has not passed and forceShow is
	 * false, or there is no ad and the message is null or empty. For example, with minInterval
	 * 60000 and a show 30 seconds ago, a non-forced call returns false, while a forced one goes
	 * on.
	 */
	public boolean tryShow(boolean forceShow) {
		if (!forceShow && !isIntervalElapsed()) {
			return false;
		}
		AdView adView = (adHolder != null) ? adHolder.getAdView() : null;
		// Both checks compare the stored last show type with EMPTY_TYPE. The ad is used only if
		// the holder returned a loaded banner.
		boolean showAd = (adView != null) && (forceShow ? isLastShowTypeEmpty() : hasNoLastShowType());
		if (!showAd && TextUtils.isEmpty(message)) {
			return false;
		}
		show();
		if (showAd) {
			// Replaces any earlier click listener on the shared holder, so an ad click closes this
			// dialog.
			adHolder.setClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			adContainer.addView(adView);
		}
		// Exactly one container is visible: when the ad is shown it takes the place of the message
		// content.
		adContainer.setVisibility(showAd ? View.VISIBLE : View.GONE);
		contentContainer.setVisibility(showAd ? View.GONE : View.VISIBLE);
		setLastShowType(showAd ? EMPTY_TYPE : EMPTY_TYPE);
		// The timestamp is saved on forced shows too, so a forced show restarts the interval for
		// later non-forced calls.
		saveLastShowTime();
		return true;
	}

	protected void setLastShowType(String type) {
		getPrefs().edit().putString("lastShowType", type).apply();
	}

}
