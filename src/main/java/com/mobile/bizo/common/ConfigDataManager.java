/*
 * Downloads a JSON configuration of keyed entries, each a map of string fields, and keeps it as
 * one JSON string in SharedPreferences under "data". downloadConfiguration takes the text from the
 * first address that answers and parses it, optionally merging it over the stored entries. Each
 * additional download configuration then fetches the files its entry field names and records their
 * local paths, and only after that is the result committed. The method is synchronized, so runs on
 * one instance never overlap. downloadConfigurationAsync runs it on a new thread and raises
 * downloadInProgress for callers that poll it.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps a JSON configuration {"key": {"field": "value", ...}, ...} from the first address that answers
 * in SharedPreferences; each additional download configuration fetches the file an entry's dataKey
 * names and stores its path under the persistence label.
 */
public class ConfigDataManager {
	protected static final String TAG = "ConfigDataManager";
	protected static final String DATA_KEY = "data";
	/**
	 * Used for both the connect and the read timeout of each request, in milliseconds; the read
	 * timeout bounds each wait for data, not the whole transfer.
	 */
	protected static final int TIMEOUT_MS = 15000;

	public interface ConfigDataListener {
		void onConfigDataDownloaded(ConfigDataManager manager, boolean success);
	}

	public static abstract class AdditionalDataDownloadConfiguration {
		protected final String dataKey;
		protected final File targetDir;
		protected final boolean removeOldFiles;

		/**
		 * @param removeOldFiles whether files downloaded earlier, whose entry is gone or names
		 * another file now, are deleted
		 */
		public AdditionalDataDownloadConfiguration(String dataKey, File targetDir, boolean removeOldFiles) {
			this.dataKey = dataKey;
			this.targetDir = targetDir;
			this.removeOldFiles = removeOldFiles;
		}

		/**
		 * The field under which each entry keeps the local path of its downloaded file;
		 * downloadFiles strips it from every entry and writes it back only for a file that is
		 * present.
		 */
		public abstract String getDownloadFilePersistanceLabel();

		/**
		 * Called when an entry's file cannot be downloaded. Returns whether the entry is kept.
		 */
		public boolean onDownloadingError(Map<String, String> dataFromKey) {
			// The map passed in is the entry's live field map, without the path label; returning
			// false drops the entry from what gets stored.
			return true;
		}
	}

	protected final String[] configUrls;
	protected final boolean replaceData;
	protected final SharedPreferences preferences;
	/**
	 * Applied in list order on every download; callers add to this live list, which
	 * getAdditionalDownloadConfigurations returns, before downloading.
	 */
	protected final List<AdditionalDataDownloadConfiguration> additionalDownloadConfigurations = new ArrayList<AdditionalDataDownloadConfiguration>();
	/**
	 * Volatile because the worker thread clears it while other threads read it.
	 */
	protected volatile boolean downloadInProgress;

	public ConfigDataManager(Context context, String[] configUrls, String preferencesName) {
		this(context, configUrls, true, preferencesName);
	}

	/**
	 * @param replaceData whether a downloaded configuration replaces the stored one; otherwise its
	 * entries are added to the stored ones, replacing those with the same key
	 */
	public ConfigDataManager(Context context, String[] configUrls, boolean replaceData, String preferencesName) {
		this.configUrls = configUrls;
		this.replaceData = replaceData;
		this.preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
	}

	public List<AdditionalDataDownloadConfiguration> getAdditionalDownloadConfigurations() {
		return additionalDownloadConfigurations;
	}

	public boolean isDownloadInProgress() {
		return downloadInProgress;
	}

	/**
	 * Downloads on a new thread; the listener, if any, hears the result on the main thread.
	 */
	public void downloadConfigurationAsync(final ConfigDataListener listener) {
		// Raised before the thread starts, so isDownloadInProgress is already true when this call
		// returns.
		downloadInProgress = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean success = downloadConfiguration();
				// Cleared before the listener is posted, so the listener sees no download in
				// progress.
				downloadInProgress = false;
				if (listener != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							listener.onConfigDataDownloaded(ConfigDataManager.this, success);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Returns false when no address gave a valid configuration; the stored one is kept then.
	 */
	public synchronized boolean downloadConfiguration() {
		String text = fetchConfiguration();
		if (text == null) {
			return false;
		}
		// Snapshot taken before merging, so downloadFiles can compare old addresses and paths; the
		// merge below parses its own copy and leaves this one untouched.
		Map<String, Map<String, String>> previous = getEntries();
		Map<String, Map<String, String>> data;
		try {
			data = parse(text);
		} catch (JSONException e) {
			Log.e(TAG, "Invalid configuration", e);
			return false;
		}
		// Merge example: stored {a, b}, downloaded {b', c} gives {a, b', c}, where b' fully
		// replaces b.
		if (!replaceData) {
			Map<String, Map<String, String>> merged = getEntries();
			merged.putAll(data);
			data = merged;
		}
		// Files are fetched before the commit, so stored path labels only name files that were
		// present at the end of this run.
		for (AdditionalDataDownloadConfiguration configuration : additionalDownloadConfigurations) {
			downloadFiles(configuration, data, previous);
		}
		// commit writes synchronously, which is acceptable here because this normally runs off the
		// main thread.
		preferences.edit().putString(DATA_KEY, toJson(data)).commit();
		return true;
	}

	/**
	 * The stored entries, in configuration order.
	 */
	public Map<String, Map<String, String>> getEntries() {
		try {
			// The "{}" default gives an empty map on first use; unreadable stored text also yields
			// an empty map.
			return parse(preferences.getString(DATA_KEY, "{}"));
		} catch (JSONException e) {
			return new LinkedHashMap<String, Map<String, String>>();
		}
	}

	/**
	 * The text of the first address that answers, or null.
	 */
	protected String fetchConfiguration() {
		// Addresses are tried in order, and any IOException, including a non-200 answer, moves on
		// to the next one; an empty array returns null at once.
		for (String url : configUrls) {
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				download(url, out);
				return out.toString("UTF-8");
			} catch (IOException e) {
				Log.e(TAG, "Downloading " + url + " has failed", e);
			}
		}
		return null;
	}

	protected void downloadFiles(AdditionalDataDownloadConfiguration configuration, Map<String, Map<String, String>> data,
			Map<String, Map<String, String>> previous) {
		String label = configuration.getDownloadFilePersistanceLabel();
		Set<String> usedPaths = new HashSet<String>();
		Iterator<Map.Entry<String, Map<String, String>>> iterator = data.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Map<String, String>> entry = iterator.next();
			Map<String, String> fields = entry.getValue();
			// Drops any path label from the server or carried over by a merge, so a path survives
			// only if confirmed below.
			fields.remove(label);
			String url = fields.get(configuration.dataKey);
			// Entries without the dataKey field get no file and are not reported to
			// onDownloadingError.
			if (url == null) {
				continue;
			}
			// Example: key "app1" with an address ending in "/img/banner.png" gives
			// targetDir/app1_banner.png.
			File file = new File(configuration.targetDir, entry.getKey() + "_" + Uri.parse(url).getLastPathSegment());
			Map<String, String> old = previous.get(entry.getKey());
			// Reuses the file only if the previous entry had the same address, recorded this same
			// path, and the file still exists.
			boolean present = old != null && url.equals(old.get(configuration.dataKey)) && file.getPath().equals(old.get(label))
					&& file.isFile();
			if (!present) {
				present = downloadFile(url, file);
			}
			if (present) {
				fields.put(label, file.getPath());
				usedPaths.add(file.getPath());
			} else if (!configuration.onDownloadingError(fields)) {
				iterator.remove();
			}
		}
		// Deletes every previously recorded path not used in this run, which covers removed
		// entries, changed addresses and entries whose download failed.
		if (configuration.removeOldFiles) {
			for (Map<String, String> old : previous.values()) {
				String oldPath = old.get(label);
				if (oldPath != null && !usedPaths.contains(oldPath)) {
					new File(oldPath).delete();
				}
			}
		}
	}

	/**
	 * Downloads into a temporary file first, so a failed download leaves the old file intact.
	 */
	protected boolean downloadFile(String url, File file) {
		// Creates the target directory first; the temporary file sits beside the target with
		// ".tmp" appended.
		file.getParentFile().mkdirs();
		File tempFile = new File(file.getPath() + ".tmp");
		try {
			OutputStream out = new FileOutputStream(tempFile);
			try {
				download(url, out);
			} finally {
				out.close();
			}
			// Success is reported only if the rename into place succeeds.
			return tempFile.renameTo(file);
		} catch (IOException e) {
			Log.e(TAG, "Downloading " + url + " has failed", e);
			tempFile.delete();
			return false;
		}
	}

	public static void download(String url, OutputStream out) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		try {
			// Any status other than 200 becomes an IOException, so callers handle it like a
			// network failure.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			}
			// FileHelper.copy closes both streams when it finishes.
			FileHelper.copy(connection.getInputStream(), out);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Every top-level value must be an object, or getJSONObject throws and the whole parse fails;
	 * getString turns non-string field values into their text form.
	 */
	protected static Map<String, Map<String, String>> parse(String text) throws JSONException {
		Map<String, Map<String, String>> data = new LinkedHashMap<String, Map<String, String>>();
		JSONObject root = new JSONObject(text);
		Iterator<String> keys = root.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			JSONObject entry = root.getJSONObject(key);
			Map<String, String> fields = new LinkedHashMap<String, String>();
			Iterator<String> fieldNames = entry.keys();
			while (fieldNames.hasNext()) {
				String name = fieldNames.next();
				fields.put(name, entry.getString(name));
			}
			data.put(key, fields);
		}
		return data;
	}

	/**
	 * JSON errors here are rethrown unchecked as IllegalStateException.
	 */
	protected static String toJson(Map<String, Map<String, String>> data) {
		JSONObject root = new JSONObject();
		try {
			for (Map.Entry<String, Map<String, String>> entry : data.entrySet()) {
				root.put(entry.getKey(), new JSONObject(entry.getValue()));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return root.toString();
	}
}
