package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.mobile.bizo.common.FileHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.key.KeyTask;
import com.mobile.bizo.key.KeyTaskResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves a video kept in app storage to the gallery folder, then deletes the app's copy.
 */
public class SaveInternalVideoTask extends KeyTask {
	protected static final String VIDEO_MIME_TYPE = "video/mp4";

	public static class SaveInternalVideoResult {
		public final Uri videoUri;

		public SaveInternalVideoResult(Uri videoUri) {
			this.videoUri = videoUri;
		}
	}

	protected final String path;

	public SaveInternalVideoTask(Activity activity, String progressTitle, String path) {
		super(activity, progressTitle);
		this.path = path;
	}

	@Override
	protected KeyTaskResult doInBackground() {
		File source = new File(path);
		try {
			Uri saved = saveToGallery(context, source, source.getName(), VIDEO_MIME_TYPE);
			if (saved != null) {
				source.delete();
				return new KeyTaskResult(true, new SaveInternalVideoResult(saved));
			}
		} catch (Exception e) {
			Log.e("SaveInternalVideoTask", "Saving to gallery has failed", e);
		}
		return new KeyTaskResult(false, null);
	}

	/**
	 * Copies src into the app's gallery folder (VideoLibraryApp.getOutputFilePath) and returns the
	 * Uri of the saved video. From API 29 the copy goes through MediaStore and stays hidden until
	 * it is complete.
	 */
	public static Uri saveToGallery(Context context, File src, String displayName, String mimeType) throws Exception {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			File target = new File(StorageDirs.getVideosDir(context), displayName);
			FileHelper.copy(new FileInputStream(src), new FileOutputStream(target));
			FileHelper.scanMedia(context, target);
			return Uri.fromFile(target);
		}
		VideoLibraryApp app = (VideoLibraryApp) context.getApplicationContext();
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.Media.DISPLAY_NAME, displayName);
		values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
		values.put(MediaStore.Video.Media.RELATIVE_PATH, app.getOutputFilePath());
		values.put(MediaStore.Video.Media.IS_PENDING, 1);
		Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			return null;
		}
		try {
			OutputStream out = resolver.openOutputStream(uri);
			if (out == null) {
				throw new IOException("Cannot write " + uri);
			}
			FileHelper.copy(new FileInputStream(src), out);
			values.clear();
			values.put(MediaStore.Video.Media.IS_PENDING, 0);
			resolver.update(uri, values, null, null);
			return uri;
		} catch (Exception e) {
			resolver.delete(uri, null, null);
			throw e;
		}
	}
}
