/*
 * Stores the example-video list in one SQLite table keyed by video id and reads it back as
 * ExtraItem objects. open must be called before queryVideos or replaceVideos, since both use the
 * db field set there; close releases the helper and clears that field. replaceVideos swaps the
 * whole list in one transaction and counts ids that were not stored before. queryVideos filters on
 * the popular and premium flags and sorts by the stored date text.
 */
package com.mobile.bizo.videolibrary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the downloaded list of example videos (ExtraItem) in SQLite.
 */
public class UsersContentDbManager {
	private static final String DB_NAME = "usersContent.db";
	/**
	 * Raising this number runs onUpgrade, which drops the table and its rows.
	 */
	private static final int DB_VERSION = 1;
	private static final String TABLE_VIDEOS = "videos";
	private static final String COL_VIDEO_ID = "video_id";
	private static final String COL_SUBTITLE = "subtitle";
	private static final String COL_TITLE = "title";
	private static final String COL_THUMBNAIL_URL = "thumbnail_url";
	private static final String COL_VIEWS = "views";
	private static final String COL_POPULAR = "popular";
	private static final String COL_DATE = "date";
	private static final String COL_PREMIUM = "premium";
	private static final String COL_TRICK = "trick";
	/**
	 * The order matters: queryVideos reads cursor values by index in exactly this order.
	 */
	private static final String[] COLUMNS = {COL_VIDEO_ID, COL_SUBTITLE, COL_TITLE, COL_THUMBNAIL_URL, COL_VIEWS, COL_POPULAR, COL_DATE, COL_PREMIUM, COL_TRICK};

	private static class DbHelper extends SQLiteOpenHelper {
		DbHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The flags are stored as INTEGER 0 or 1, and the date is stored as TEXT, so any
			// ordering by date is string ordering.
			db.execSQL("CREATE TABLE " + TABLE_VIDEOS + " (" + COL_VIDEO_ID + " TEXT PRIMARY KEY, " + COL_SUBTITLE + " TEXT, "
					+ COL_TITLE + " TEXT, " + COL_THUMBNAIL_URL + " TEXT, " + COL_VIEWS + " INTEGER, " + COL_POPULAR + " INTEGER, "
					+ COL_DATE + " TEXT, " + COL_PREMIUM + " INTEGER, " + COL_TRICK + " INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// There is no migration: an upgrade discards every stored video and creates an empty
			// table.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_VIDEOS);
			onCreate(db);
		}
	}

	private final DbHelper helper;
	/**
	 * Null until open and again after close; queryVideos and replaceVideos need it set.
	 */
	private SQLiteDatabase db;

	public UsersContentDbManager(Context context) {
		helper = new DbHelper(context);
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
		db = null;
	}

	public boolean isOpen() {
		// False before open, after close, or if the database was closed in some other way.
		return db != null && db.isOpen();
	}

	/**
	 * Newest first. Each flag, when set, keeps only the videos that have it.
	 */
	public List<ExtraItem> queryVideos(boolean popularOnly, boolean premiumOnly) {
		StringBuilder selection = new StringBuilder();
		List<String> args = new ArrayList<String>();
		// The flag is bound as the string "1"; the column's INTEGER affinity converts it, so it
		// matches the stored 1.
		if (popularOnly) {
			selection.append(COL_POPULAR).append(" = ?");
			args.add("1");
		}
		if (premiumOnly) {
			// With both flags the selection is "popular = ? AND premium = ?" with args ["1", "1"];
			// with neither flag the selection is null and every row is returned.
			selection.append(selection.length() > 0 ? " AND " : "").append(COL_PREMIUM).append(" = ?");
			args.add("1");
		}
		List<ExtraItem> result = new ArrayList<ExtraItem>();
		// Sorted by the date text, descending, so newest-first holds only while the stored dates
		// compare correctly as strings.
		Cursor cursor = db.query(TABLE_VIDEOS, COLUMNS, selection.length() > 0 ? selection.toString() : null,
				args.toArray(new String[0]), null, null, COL_DATE + " DESC");
		try {
			while (cursor.moveToNext()) {
				// Indexes follow COLUMNS; any nonzero flag value reads as true.
				result.add(new ExtraItem(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
						cursor.getInt(4), cursor.getInt(5) != 0, cursor.getString(6), cursor.getInt(7) != 0, cursor.getInt(8) != 0));
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	/**
	 * Replaces the stored list with videos and returns how many of them were not stored before.
	 */
	public synchronized int replaceVideos(List<ExtraItem> videos) {
		// synchronized allows only one replace at a time on this manager, and the transaction
		// makes the delete and all inserts land together: an exception before
		// setTransactionSuccessful rolls back to the old list.
		db.beginTransaction();
		try {
			// Ids are collected before the delete, so the count compares against the previous
			// list.
			Set<String> knownIds = new HashSet<String>();
			Cursor cursor = db.query(TABLE_VIDEOS, new String[]{COL_VIDEO_ID}, null, null, null, null, null);
			try {
				while (cursor.moveToNext()) {
					knownIds.add(cursor.getString(0));
				}
			} finally {
				cursor.close();
			}
			db.delete(TABLE_VIDEOS, null, null);
			// Example: with {a, b} stored, the list [b, c, d] returns 2 (c and d); b is rewritten
			// and a is removed.
			int newCount = 0;
			for (ExtraItem video : videos) {
				if (!knownIds.contains(video.getVideoId())) {
					newCount++;
				}
				ContentValues values = new ContentValues();
				values.put(COL_VIDEO_ID, video.getVideoId());
				values.put(COL_SUBTITLE, video.getSubtitle());
				values.put(COL_TITLE, video.getTitle());
				values.put(COL_THUMBNAIL_URL, video.getThumbnailUrl());
				values.put(COL_VIEWS, video.getViews());
				values.put(COL_POPULAR, video.isPopular() ? 1 : 0);
				values.put(COL_DATE, video.getDate());
				values.put(COL_PREMIUM, video.isPremium() ? 1 : 0);
				values.put(COL_TRICK, video.isTrick() ? 1 : 0);
				// With CONFLICT_REPLACE, a duplicate id later in the list overwrites the earlier
				// row, while knownIds is not updated, so each copy of a new id is counted.
				db.insertWithOnConflict(TABLE_VIDEOS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
			return newCount;
		} finally {
			db.endTransaction();
		}
	}
}
