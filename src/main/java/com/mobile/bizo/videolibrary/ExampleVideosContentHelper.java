/*
 * Keeps a process-wide loaded flag and, in private preferences, the count of new examples and
 * whether their dialog is due. loadExamples compares the entry keys known before a download with
 * those after it; the dialog flag stays set until setNewVideosDialogPending clears it. getVideos
 * turns manager entries into playable sources.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.mobile.bizo.common.ConfigDataManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The example videos downloaded through VideoLibraryApp.getExamplesConfigManager; newly loaded ones make a
 * "new example videos" dialog due.
 */
public class ExampleVideosContentHelper {
	public static final String VIDEO_FILE_LABEL = "video_filepath";
	private static final String PREFS_NAME = "exampleVideosPrefs";
	private static final String NEW_VIDEOS_COUNT_KEY = "newVideosCount";
	private static final String DIALOG_PENDING_KEY = "newVideosDialogPending";

	/**
	 * Set only after a successful download, so a failed one is retried on the next call.
	 */
	private static boolean loaded;

	/**
	 * Downloads the examples unless that already happened in this process and force is false.
	 * A BaseMusicActivity hears the outcome through onDataRefreshed.
	 */
	public static void loadExamples(final Activity activity, boolean force) {
		final ConfigDataManager manager = ((VideoLibraryApp) activity.getApplication()).getExamplesConfigManager();
		if (manager.isDownloadInProgress() || (loaded && !force)) {
			return;
		}
		// Copied before the async download so the keys can be compared once it ends.
		final Set<String> knownKeys = new HashSet<String>(manager.getEntries().keySet());
		manager.downloadConfigurationAsync(new ConfigDataManager.ConfigDataListener() {
			@Override
			public void onConfigDataDownloaded(ConfigDataManager m, boolean success) {
				if (success) {
					loaded = true;
					int newCount = 0;
					// Keys known {a, b} and downloaded {a, b, c, d} give 2; keys that vanished are
					// not counted.
					for (String key : m.getEntries().keySet()) {
						if (!knownKeys.contains(key)) {
							newCount++;
						}
					}
					// The first examples ever loaded are not announced as new.
					if (newCount > 0 && !knownKeys.isEmpty()) {
						// Overwrites any earlier count rather than adding to it.
						getPreferences(activity).edit().putInt(NEW_VIDEOS_COUNT_KEY, newCount).putBoolean(DIALOG_PENDING_KEY, true).apply();
					}
				}
				// Called on failure too; wasInitial is true when no examples were known before.
				if (activity instanceof BaseMusicActivity && !activity.isFinishing()) {
					((BaseMusicActivity) activity).onDataRefreshed(success, knownKeys.isEmpty());
				}
			}
		});
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static int getNewVideosCount(Context context) {
		return getPreferences(context).getInt(NEW_VIDEOS_COUNT_KEY, 0);
	}

	public static boolean isNewVideosDialogPending(Context context) {
		return getPreferences(context).getBoolean(DIALOG_PENDING_KEY, false);
	}

	public static void setNewVideosDialogPending(Context context, boolean pending) {
		getPreferences(context).edit().putBoolean(DIALOG_PENDING_KEY, pending).apply();
	}

	public List<ExampleVideoSource> getExampleVideos(Context context) {
		// Integer.MAX_VALUE means no limit.
		return getVideos(((VideoLibraryApp) context.getApplicationContext()).getExamplesConfigManager(), Integer.MAX_VALUE);
	}

	/**
	 * The first max downloaded videos of the manager whose files exist, in configuration order.
	 */
	protected static List<ExampleVideoSource> getVideos(ConfigDataManager manager, int max) {
		List<ExampleVideoSource> result = new ArrayList<ExampleVideoSource>();
		for (Map<String, String> entry : manager.getEntries().values()) {
			// Checked before each entry, so max 0 gives an empty list.
			if (result.size() >= max) {
				break;
			}
			String path = entry.get(VIDEO_FILE_LABEL);
			if (path != null && new File(path).isFile()) {
				result.add(new ExampleVideoSource(path));
			}
		}
		return result;
	}
}
