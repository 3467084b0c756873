package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the app keeps its files. Directories returned with mkdirs() exist on return if the volume
 * is writable.
 */
public class StorageDirs {
	private static final String INPUT_VIDEO_NAME = "inputVideo.mp4";

	public static File getStorageDir(Context context) {
		return context.getFilesDir();
	}

	/**
	 * Scratch space for processing. EditorTask.cleanTempFiles deletes it with all its content.
	 */
	public static File getWorkDir(Context context) {
		File dir = new File(getStorageDir(context), "work");
		dir.mkdirs();
		return dir;
	}

	/**
	 * The copy of the video picked for editing. It lies outside the work dir, which a new editor
	 * task empties.
	 */
	public static File getInputVideoFile(Context context) {
		return new File(getStorageDir(context), INPUT_VIDEO_NAME);
	}

	/**
	 * The input copy where older versions kept it, or null without external cache.
	 */
	public static File getLeftoverFile(Context context) {
		File externalCache = context.getExternalCacheDir();
		return externalCache != null ? new File(externalCache, INPUT_VIDEO_NAME) : null;
	}

	/**
	 * The gallery folder for made videos, Movies/&lt;folder name&gt; on external storage.
	 */
	public static File getVideosDir(Context context) {
		VideoLibraryApp app = (VideoLibraryApp) context.getApplicationContext();
		File dir = new File(Environment.getExternalStorageDirectory(), app.getOutputFilePath());
		dir.mkdirs();
		return dir;
	}

	/**
	 * The folder older versions saved to, &lt;folder name&gt; at the root of external storage.
	 */
	public static File getLegacyVideosDir(Context context) {
		VideoLibraryApp app = (VideoLibraryApp) context.getApplicationContext();
		return new File(Environment.getExternalStorageDirectory(), app.getFolderName());
	}

	public static File getPublicMoviesDir() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
	}

	/**
	 * App-specific video storage: videos that could not be saved to the gallery and downloaded
	 * trailers.
	 */
	public static File getAppVideoDir(Context context) {
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
		if (dir == null) {
			dir = new File(getStorageDir(context), "videos");
		}
		dir.mkdirs();
		return dir;
	}

	public static File createTempFile(Context context, String extension) {
		return new File(getAppVideoDir(context), "video_" + System.currentTimeMillis() + extension);
	}

	public static File getThumbsDir(Context context) {
		File dir = new File(getStorageDir(context), "thumbs");
		dir.mkdirs();
		return dir;
	}

	public static File getThumbFile(Context context, String name) {
		return new File(getThumbsDir(context), name);
	}
}
