/*
 * Builds an exit-confirmation AlertDialog whose positive button finishes the hosting activity,
 * with an optional medium-rectangle AdMob banner as its custom view. The constructor does all the
 * setup: buildDialog inflates the ad container, starts the ad request and creates the dialog, so
 * showDialog only needs to toggle the container and show the dialog. The banner stays hidden until
 * its listener reports a successful load. pauseAd and resumeAd pass lifecycle calls on to the
 * banner. release must be called last, because it destroys the banner and drops the activity,
 * after which showDialog no longer shows anything.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.mobile.bizo.common.AppLibraryActivity;

public class AdAlertDialog {
	/**
	 * Set to null by release; both showDialog and the positive button check it before use.
	 */
	protected Activity activity;

	/**
	 * Updated by the ad listener callbacks, and also reset when loadAd throws.
	 */
	protected boolean adLoaded;
	protected AdView adView;
	protected AlertDialog dialog;
	/**
	 * Stays null when no ad unit id is given, so the dialog is built with no custom view.
	 */
	protected ViewGroup adContainer;

	/**
	 * Constructor for AdAlertDialog
	 *
	 * @param activity
	 *            activity hosting the dialog, also used to determine if GDPR
	 *            is required and accepted for personalized ads
	 * @param adUnitId
	 *            AdMob ad unit ID of the ad to load and show, passing
	 *            null or empty string will disable showing ad
	 */
	public AdAlertDialog(Activity activity, String adUnitId) {
		this.activity = activity;
		buildDialog(adUnitId);
	}

	protected void buildDialog(String adUnitId) {
		adContainer = null;
		if (!TextUtils.isEmpty(adUnitId)) {
			LayoutInflater inflater = LayoutInflater.from(activity);
			adContainer = (ViewGroup) inflater.inflate(AppResources.LayoutResources.exit_dialog_ad_container, null, false);
			// The vertical margin is 2% of the longer screen side. For example, a 1920x1080 screen
			// gives (int)(1920*0.02) = 38 px above and below the banner.
			final int adMargin = (int) (Math.max(activity.getResources().getDisplayMetrics().heightPixels,
					activity.getResources().getDisplayMetrics().widthPixels) * 0.02f);
			adView = new AdView(activity);
			adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
			adView.setAdUnitId(adUnitId);
			adContainer.addView(adView);

			// The cast assumes the inflated container gives its children LinearLayout params when
			// addView assigns defaults.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) adView.getLayoutParams();
			if (params != null) {
				params.bottomMargin = adMargin;
				params.topMargin = adMargin;
				adView.setLayoutParams(params);
			}

			AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

			// The npa=1 extra, which requests non-personalised ads, is added only when GDPR
			// applies and personalised ads were not accepted.
			if (AppLibraryActivity.isGDPRRequired(activity)
					&& !AppLibraryActivity.isPersonalizedAdsAccepted(activity)) {
				Bundle extras = new Bundle();
				extras.putString("npa", "1");

				adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
			}
			AdRequest adRequest = adRequestBuilder.build();
			adView.setAdListener(new AdListener() {

				@Override
				public void onAdFailedToLoad(LoadAdError adError) {
					adLoaded = false;
					adView.setVisibility(View.GONE);
				}

				@Override
				public void onAdLoaded() {
					adLoaded = true;
					adView.setVisibility(View.VISIBLE);
				}
			});
			// Hidden until onAdLoaded makes it visible, so a failed or slow load leaves no empty
			// space in the dialog.
			adView.setVisibility(View.GONE);
			try {
				adView.loadAd(adRequest);
			} catch (Exception ex) {
				// After a throwing load, no banner reference is kept, so pauseAd, resumeAd and
				// release skip it. The view itself stays in the container but hidden.
				adView = null;
				adLoaded = false;
			}
		}
		dialog = new AlertDialog.Builder(activity).setTitle(AppResources.StringResources.exit_dialog_title)
				.setMessage(activity.getString(AppResources.StringResources.exit_dialog_message))
				.setPositiveButton(AppResources.StringResources.exit_dialog_confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// return to previous screen
						if (activity != null && !activity.isFinishing()) {
							activity.finish();
						}
					}
				}).setNegativeButton(AppResources.StringResources.exit_dialog_cancel, null).setView(adContainer).create();
	}

	public boolean isDialogShowing() {
		return dialog.isShowing();
	}

	public void release() {
		dismissDialog();
		if (adView != null) {
			adView.destroy();
		}
		adContainer = null;
		activity = null;
	}

	public void pauseAd() {
		if (adView != null) {
			adView.pause();
		}
	}

	public void resumeAd() {
		if (adView != null) {
			adView.resume();
		}
	}

	/**
	 * Show alert dialog
	 *
	 * @param showAd
	 *            if set to true ad view will be shown, if set to false
	 *            no ads will be shown
	 */
	public void showDialog(boolean showAd) {
		if (adContainer != null) {
			// Visibility is set on every call, so the same dialog can be shown with or without the
			// ad.
			adContainer.setVisibility(showAd ? View.VISIBLE : View.GONE);
		}
		// After release, activity is null, so the dialog is not shown again.
		if (!isDialogShowing() && activity != null) {
			dialog.show();
		}
	}

	public void dismissDialog() {
		try {
			// Any exception from dismiss is swallowed, so release always goes on to destroy the
			// banner.
			dialog.dismiss();
		} catch (Exception ex) {

		}
	}

}
