package com.mobile.bizo.videolibrary;

public class VideoEditorMoments {

	/**
	 * A short clip shown by MomentsAdapter, with its thumbnail.
	 */
	public static class Moment {
		public String videoPath;
		public String thumbnailPath;
	}
}
