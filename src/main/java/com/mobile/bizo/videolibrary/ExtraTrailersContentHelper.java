package com.mobile.bizo.videolibrary;

import android.content.Context;

import com.mobile.bizo.common.ConfigDataManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Picks one of the downloaded trailer videos (VideoLibraryApp.getTrailersConfigManager) to play
 * while a video is being made, and refreshes the trailers for the next time.
 */
public class ExtraTrailersContentHelper {
	protected static final String VIDEO_FILE_LABEL = "video_filepath";

	protected final int maxTrailers;

	/**
	 * @param maxTrailers how many of the first trailers of the configuration take part
	 */
	public ExtraTrailersContentHelper(int maxTrailers) {
		this.maxTrailers = maxTrailers;
	}

	/**
	 * A random downloaded trailer whose file exists, or null when there is none.
	 */
	public ExampleVideoSource getTrailerSource(Context context) {
		ConfigDataManager manager = ((VideoLibraryApp) context.getApplicationContext()).getTrailersConfigManager();
		if (manager == null) {
			return null;
		}
		if (!manager.isDownloadInProgress()) {
			manager.downloadConfigurationAsync(null);
		}
		List<String> paths = new ArrayList<String>();
		for (Map<String, String> entry : manager.getEntries().values()) {
			if (paths.size() >= maxTrailers) {
				break;
			}
			String path = entry.get(VIDEO_FILE_LABEL);
			if (path != null && new File(path).isFile()) {
				paths.add(path);
			}
		}
		return paths.isEmpty() ? null : new ExampleVideoSource(paths.get(new Random().nextInt(paths.size())));
	}
}
