package com.mobile.bizo.common;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelper {

	/**
	 * Copies the stream to the end and closes both.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[65536];
			int read;
			while ((read = in.read(buf)) > 0) {
				out.write(buf, 0, read);
			}
		} finally {
			in.close();
			out.close();
		}
	}


	/**
	 * The file path behind a file or media store Uri, or null when it has none.
	 */
	public static String getPathFromUri(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null) {
				try {
					int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
					if (column >= 0 && cursor.moveToFirst()) {
						return cursor.getString(column);
					}
				} finally {
					cursor.close();
				}
			}
		}
		return null;
	}

	/**
	 * Tells the media store about a new, changed or deleted file.
	 */
	public static void scanMedia(Context context, File file) {
		MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, null);
	}

	/**
	 * Moves the media items whose relative path matches the LIKE pattern to the new relative path.
	 * Items the app may not change are left where they are.
	 */
	public static void migrateMediaScoped(Context context, Uri collection, String folderLikePattern, String newRelativePath) {
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(collection, new String[] { MediaStore.MediaColumns._ID },
				MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?", new String[] { folderLikePattern }, null);
		if (cursor == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, newRelativePath);
		try {
			while (cursor.moveToNext()) {
				Uri item = ContentUris.withAppendedId(collection, cursor.getLong(0));
				try {
					resolver.update(item, values, null, null);
				} catch (SecurityException e) {
					Log.e("FileHelper", "Cannot move " + item, e);
				}
			}
		} finally {
			cursor.close();
		}
	}

	public static boolean deleteDirIfEmpty(File dir) {
		String[] content = dir.list();
		return content != null && content.length == 0 && dir.delete();
	}

	/**
	 * Deletes the file, or the directory with everything in it.
	 */
	public static boolean deleteFileWithContent(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFileWithContent(child);
			}
		}
		return file.delete();
	}
}
