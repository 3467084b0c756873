/*
 * Loads thumbnails from a file or a content Uri on one background thread, and reuses bitmaps
 * already decoded for the same File or Uri from the LRU cache. Each loadThumb wraps its source in
 * a StreamOpener and passes it to load. On the loading thread, load asks the listener whether the
 * request still matters, checks the cache, decodes on a miss, stores the result and reports to the
 * listener. When a SampleSizeCalculator is set, decode opens the source twice: once for the bounds
 * only, then again for the sampled pixels.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes gallery thumbs in the background and keeps them in a memory cache bounded in bytes.
 * The File or Uri a thumb was loaded from is its cache key.
 */
public class ThumbCache {

	/**
	 * Given the full source size, returns the BitmapFactory inSampleSize to decode with; for
	 * example, 2 on a 2000x1000 source decodes a 1000x500 bitmap.
	 */
	public interface SampleSizeCalculator {
		int getSampleSize(int srcWidth, int srcHeight);
	}

	/**
	 * onLoaded and onLoadFailed are called on the loading thread.
	 */
	public interface ThumbLoadListener {
		/**
		 * Checked on the loading thread before the cache lookup or any decoding; returning false
		 * drops the request without calling either callback.
		 */
		boolean shouldLoad(Object token);
		void onLoadFailed(Object token, Exception ex);
		void onLoaded(Object token, Bitmap bitmap);
	}

	/**
	 * Must return a new stream on each call, because decode reads the source twice when a
	 * SampleSizeCalculator is set.
	 */
	private interface StreamOpener {
		InputStream open() throws IOException;
	}

	protected final Context context;
	protected final BitmapLruCache cache;
	/**
	 * A single thread runs requests one at a time in submission order, so a second load of the
	 * same token finds the bitmap the first one cached.
	 */
	protected final ExecutorService executor = Executors.newSingleThreadExecutor();
	protected SampleSizeCalculator sampleSizeCalculator;

	public ThumbCache(Context context, int maxBytes) {
		// The application context is kept, so a cache that outlives an activity does not hold that
		// activity.
		this.context = context.getApplicationContext();
		this.cache = new BitmapLruCache(maxBytes);
	}

	public void setSampleSizeCalculator(SampleSizeCalculator sampleSizeCalculator) {
		this.sampleSizeCalculator = sampleSizeCalculator;
	}

	/**
	 * Looks only in memory and never starts a load.
	 */
	public Bitmap getCachedBitmap(Object token) {
		return cache.get(token);
	}

	public void loadThumb(final File file, ThumbLoadListener listener) {
		load(file, new StreamOpener() {
			@Override
			public InputStream open() throws IOException {
				return new FileInputStream(file);
			}
		}, listener);
	}

	public void loadThumb(final Uri uri, ThumbLoadListener listener) {
		load(uri, new StreamOpener() {
			@Override
			public InputStream open() throws IOException {
				return context.getContentResolver().openInputStream(uri);
			}
		}, listener);
	}

	protected void load(final Object token, final StreamOpener opener, final ThumbLoadListener listener) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// The view may have been reused while the request waited.
				if (!listener.shouldLoad(token)) {
					return;
				}
				try {
					// A bitmap decoded by an earlier request for the same token is reused instead
					// of being decoded again.
					Bitmap bitmap = cache.get(token);
					if (bitmap == null) {
						bitmap = decode(opener);
						cache.put(token, bitmap);
					}
					listener.onLoaded(token, bitmap);
				} catch (Exception e) {
					listener.onLoadFailed(token, e);
				}
			}
		});
	}

	protected Bitmap decode(StreamOpener opener) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (sampleSizeCalculator != null) {
			// The first pass reads only the header to fill outWidth and outHeight, without
			// allocating pixels.
			options.inJustDecodeBounds = true;
			decodeStream(opener, options);
			options.inSampleSize = sampleSizeCalculator.getSampleSize(options.outWidth, options.outHeight);
			options.inJustDecodeBounds = false;
		}
		Bitmap bitmap = decodeStream(opener, options);
		// BitmapFactory returns null for data it cannot decode; throwing here routes that case to
		// onLoadFailed.
		if (bitmap == null) {
			throw new IOException("Cannot decode thumb");
		}
		return bitmap;
	}

	private Bitmap decodeStream(StreamOpener opener, BitmapFactory.Options options) throws IOException {
		InputStream in = opener.open();
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			// Closed in finally, so a stream opened for the bounds pass is not left open when
			// decoding throws.
			in.close();
		}
	}
}
