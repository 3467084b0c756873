package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;

/**
 * Base of the app's own screens. The background music loops while one of them is in front and
 * keeps playing while the user moves between them; it pauses when the app is left.
 */
public abstract class BaseMusicActivity extends BaseActivity {
	/**
	 * Set when the coming onStop is caused by opening another screen that keeps the music.
	 */
	protected boolean stopPending;
	/**
	 * The music starts on onStart only once this is set. Subclasses may clear it in onCreate
	 * until onPresetsReady.
	 */
	protected boolean initDone;
	protected boolean musicStopped;
	protected boolean bannerHidden;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initDone = true;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (initDone && !musicStopped) {
			MusicManager.play(this);
		}
	}

	/**
	 * Going back to the previous screen also keeps the music; the main menu releases it when it
	 * finishes.
	 */
	@Override
	protected void onStop() {
		if (!stopPending && !isFinishing()) {
			MusicManager.pause();
		}
		stopPending = false;
		super.onStop();
	}

	protected void onPresetsReady() {
		initDone = true;
	}

	/**
	 * keepMusic is true when the opened screen is one of the app's own music screens.
	 */
	protected void openScreen(Intent intent, boolean keepMusic) {
		stopPending = keepMusic;
		startActivity(intent);
	}

	protected void startForResult(Intent intent, int requestCode, boolean keepMusic) {
		stopPending = keepMusic;
		startActivityForResult(intent, requestCode);
	}

	/**
	 * The processing screen plays its own example video, so the music stops for good on this
	 * screen.
	 */
	protected void prepareForSave() {
		musicStopped = true;
		MusicManager.pause();
	}

	protected void setBannerHidden(boolean hidden) {
		bannerHidden = hidden;
		if (adView != null) {
			adView.setVisibility(hidden || UsageStore.isFullVersion(this) ? View.GONE : View.VISIBLE);
		}
	}

	protected boolean isPreviewMode() {
		return bannerHidden;
	}

	protected boolean isTablet() {
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	protected boolean isOnline() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
		return networkInfo != null && networkInfo.isConnected();
	}

	@Override
	protected void applyPurchaseResult(boolean restored, boolean fromPurchase) {
		super.applyPurchaseResult(restored, fromPurchase);
		onProStatusChanged(restored, true);
	}

	@Override
	protected void resetPurchaseState() {
		super.resetPurchaseState();
		onProStatusChanged(true, false);
	}

	/**
	 * wasFirstCheck is true when the status comes from checking existing purchases rather than
	 * from a new one. May be called off the UI thread.
	 */
	protected void onProStatusChanged(boolean wasFirstCheck, boolean isPro) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshGrid();
			}
		});
	}

	/**
	 * Redraws content whose locks depend on the pro status.
	 */
	protected void refreshGrid() {
	}

	/**
	 * Called when downloaded content was refreshed; may be called off the UI thread.
	 */
	protected void onDataRefreshed(boolean success, boolean wasInitial) {
	}
}
