/*
 * Keeps an in-memory media store of rows as a ContentProvider, each row holding its ContentValues
 * plus an id and the path of a file in a temp directory made at onCreate. insert assigns the id
 * and the file path, and openFile, update and delete all find their row again through the id at
 * the end of the Uri. query answers either a single row by that id or rows whose display name
 * equals the first argument. The refuse flag makes insert fail, returning null.
 */
package com.mobile.bizo.videolibrary;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The device's media store in the tests: video rows (display name, relative path, file) in memory. */
public class TestMediaStore extends ContentProvider {
	/**
	 * A row's _ID is its 1-based position at the time it was inserted.
	 */
	final List<ContentValues> rows = new ArrayList<>();
	private File dir;
	/**
	 * Set to make insert return null, which is how a failed media-store insert reaches the app.
	 */
	boolean refuse;

	@Override
	public boolean onCreate() {
		try {
			// Each provider instance gets its own temp directory, so files from separate tests
			// don't mix.
			dir = Files.createTempDirectory("media").toFile();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return true;
	}

	/**
	 * Linear scan comparing _ID with the number at the end of the Uri; returns null when no row
	 * has that id.
	 */
	public ContentValues find(Uri uri) {
		for (ContentValues row : rows) {
			if (row.getAsLong(MediaStore.MediaColumns._ID) == ContentUris.parseId(uri)) {
				return row;
			}
		}
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (refuse) {
			return null;
		}
		ContentValues row = new ContentValues(values);
		// Example: the first insert gets _ID 1, the file "0_" plus its display name in dir, and a
		// Uri ending in /1.
		row.put(MediaStore.MediaColumns._ID, rows.size() + 1L);
		row.put(MediaStore.MediaColumns.DATA, new File(dir, rows.size() + "_" + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
		rows.add(row);
		return ContentUris.withAppendedId(uri, rows.size());
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(new File(find(uri).getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.parseMode(mode));
	}

	/** Only the selections the app uses: a row's id in the Uri, or DISPLAY_NAME LIKE ?. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues row : rows) {
			// A Uri ending in "media" is the collection itself, while anything else is taken as a
			// row Uri ending in an id.
			boolean byId = !uri.getLastPathSegment().equals("media");
			// The name match is plain equality with args[0], so LIKE wildcards in the argument are
			// not expanded.
			if (byId ? row == find(uri) : args[0].equals(row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					// Columns the row lacks come back as null in the cursor.
					values[i] = row.get(projection[i]);
				}
				cursor.addRow(values);
			}
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		find(uri).putAll(values);
		return 1;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		// Deleting an unknown id finds null, removes nothing and reports 0 rows.
		return rows.remove(find(uri)) ? 1 : 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
