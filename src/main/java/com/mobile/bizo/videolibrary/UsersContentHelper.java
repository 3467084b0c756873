/*
 * Downloads the example-video JSON on a background thread, parses each array element into an
 * ExtraItem and passes the list to UsersContentDbManager.replaceVideos. A static flag lets only
 * one refresh run at a time across instances. The last-success time in SharedPreferences holds
 * back refreshes until the interval has passed. A failed refresh leaves that time unchanged, so
 * the next attach tries again.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Refreshes the example videos of UsersContentActivity: a JSON array from VideoLibraryApp.getUsersContentUrl(),
 * stored by UsersContentDbManager at most once per REFRESH_INTERVAL_MS.
 */
public class UsersContentHelper {
	protected static final String TAG = "UsersContentHelper";
	/**
	 * 6 * 60 * 60 * 1000 = 21,600,000 ms, which is six hours.
	 */
	protected static final long REFRESH_INTERVAL_MS = 6 * 60 * 60 * 1000;
	private static final String PREFS_NAME = "usersContentPrefs";
	private static final String LAST_REFRESH_KEY = "lastRefresh";
	/**
	 * Static, so it is shared by every helper instance in the process.
	 */
	private static final AtomicBoolean refreshing = new AtomicBoolean();

	/**
	 * Starts a refresh in the background. A BaseMusicActivity hears the outcome through
	 * onDataRefreshed.
	 */
	public void attach(final Activity activity) {
		final VideoLibraryApp app = (VideoLibraryApp) activity.getApplication();
		final long lastRefresh = getPreferences(app).getLong(LAST_REFRESH_KEY, 0);
		// The interval is checked first, so compareAndSet claims the flag only when a refresh is
		// due. A stored 0 (never succeeded) is always due, and a call made while another refresh
		// holds the flag returns at once.
		if (System.currentTimeMillis() - lastRefresh < REFRESH_INTERVAL_MS || !refreshing.compareAndSet(false, true)) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean success = false;
				try {
					UsersContentDbManager dbManager = app.getUsersContentDbManager();
					// With no manager, nothing is downloaded and success stays false.
					if (dbManager != null) {
						dbManager.replaceVideos(parseVideos(download(app.getUsersContentUrl())));
						// The time is saved only after replaceVideos returns, so a failed download
						// or parse is retried on the next attach.
						getPreferences(app).edit().putLong(LAST_REFRESH_KEY, System.currentTimeMillis()).apply();
						success = true;
					}
				} catch (IOException | JSONException | RuntimeException e) {
					Log.e(TAG, "Refreshing users content has failed", e);
				} finally {
					// Cleared in finally, so an exception cannot leave later refreshes blocked.
					refreshing.set(false);
				}
				// This runs on the background thread; lastRefresh == 0 tells the activity that no
				// earlier successful refresh had been recorded.
				if (activity instanceof BaseMusicActivity && !activity.isFinishing()) {
					((BaseMusicActivity) activity).onDataRefreshed(success, lastRefresh == 0);
				}
			}
		}, TAG).start();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	protected static String download(String address) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ConfigDataManager.download(address, out);
		// The downloaded bytes are decoded as UTF-8 before JSON parsing.
		return out.toString("UTF-8");
	}

	protected static List<ExtraItem> parseVideos(String json) throws JSONException {
		JSONArray array = new JSONArray(json);
		List<ExtraItem> videos = new ArrayList<ExtraItem>(array.length());
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			// videoId is required, and getString throws JSONException when it is missing, which
			// fails the whole refresh; the other fields fall back to an empty string, 0 or false.
			videos.add(new ExtraItem(o.getString("videoId"), o.optString("subtitle"), o.optString("title"), o.optString("thumbnailUrl"),
					o.optInt("views"), o.optBoolean("popular"), o.optString("date"), o.optBoolean("premium"), o.optBoolean("trick")));
		}
		return videos;
	}
}
