package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Prepares, off the UI thread, what a rating request needs: whether a store can show the app's
 * page. launchRating opens that page.
 */
public class AppPreloader {
	/**
	 * Static, so every instance shares one worker thread and queued checks run one at a time in
	 * order.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	private volatile Intent ratingIntent;

	public void prepareAsync(BaseActivity activity) {
		// Only the application context reaches the worker, not the activity.
		final Context context = activity.getApplicationContext();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
				// The intent is stored only when some activity resolves it; otherwise isPrepared
				// stays false.
				if (intent.resolveActivity(context.getPackageManager()) != null) {
					ratingIntent = intent;
				}
			}
		});
	}

	public boolean isPrepared() {
		return ratingIntent != null;
	}

	/**
	 * Expects isPrepared to be true.
	 */
	public void launchRating(Activity activity) {
		try {
			activity.startActivity(ratingIntent);
		} catch (ActivityNotFoundException e) {
			// Clearing the intent makes isPrepared return false after a failed launch.
			ratingIntent = null;
		}
	}
}
