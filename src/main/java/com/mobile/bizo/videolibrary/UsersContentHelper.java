package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.mobile.bizo.common.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Refreshes the list of example videos shown by UsersContentActivity. The list comes from the
 * address VideoLibraryApp.getPlaceholderTitle() as a JSON array of objects with the fields
 * videoId, subtitle, title, thumbnailUrl, views, popular, date, premium and trick, and is stored
 * by UsersContentDbManager. It is fetched at most once per REFRESH_INTERVAL_MS.
 */
public class UsersContentHelper {
	protected static final String TAG = "UsersContentHelper";
	protected static final long REFRESH_INTERVAL_MS = 6 * 60 * 60 * 1000;
	protected static final int TIMEOUT_MS = 15000;
	private static final String PREFS_NAME = "usersContentPrefs";
	private static final String LAST_REFRESH_KEY = "lastRefresh";
	private static final AtomicBoolean refreshing = new AtomicBoolean();

	/**
	 * Starts a refresh in the background. A BaseMusicActivity hears the outcome through
	 * onDataRefreshed.
	 */
	public void attach(final Activity activity) {
		final VideoLibraryApp app = (VideoLibraryApp) activity.getApplication();
		final long lastRefresh = getPreferences(app).getLong(LAST_REFRESH_KEY, 0);
		if (System.currentTimeMillis() - lastRefresh < REFRESH_INTERVAL_MS || !refreshing.compareAndSet(false, true)) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean success = false;
				try {
					UsersContentDbManager dbManager = app.getUsersContentDbManager();
					if (dbManager != null) {
						dbManager.replaceVideos(parseVideos(download(app.getPlaceholderTitle())));
						getPreferences(app).edit().putLong(LAST_REFRESH_KEY, System.currentTimeMillis()).apply();
						success = true;
					}
				} catch (IOException | JSONException | RuntimeException e) {
					Log.e(TAG, "Refreshing users content has failed", e);
				} finally {
					refreshing.set(false);
				}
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
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
			}
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	protected static List<ExtraItem> parseVideos(String json) throws JSONException {
		JSONArray array = new JSONArray(json);
		List<ExtraItem> videos = new ArrayList<ExtraItem>(array.length());
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			videos.add(new ExtraItem(o.getString("videoId"), o.optString("subtitle"), o.optString("title"), o.optString("thumbnailUrl"),
					o.optInt("views"), o.optBoolean("popular"), o.optString("date"), o.optBoolean("premium"), o.optBoolean("trick")));
		}
		return videos;
	}
}
