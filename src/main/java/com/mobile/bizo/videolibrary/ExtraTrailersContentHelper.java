package com.mobile.bizo.videolibrary;

import android.content.Context;

import com.mobile.bizo.common.ConfigDataManager;

import java.util.List;
import java.util.Random;

/**
 * Picks one of the downloaded trailer videos (VideoLibraryApp.getTrailersConfigManager) to play
 * while a video is being made, and refreshes the trailers for the next time.
 */
public class ExtraTrailersContentHelper {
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
		List<ExampleVideoSource> trailers = ExampleVideosContentHelper.getVideos(manager, maxTrailers);
		return trailers.isEmpty() ? null : trailers.get(new Random().nextInt(trailers.size()));
	}
}
