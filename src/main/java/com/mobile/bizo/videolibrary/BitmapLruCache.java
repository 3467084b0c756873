/*
 * An LRU bitmap cache whose capacity counts each bitmap's allocated bytes, recycling every bitmap
 * that leaves the cache.
 */
package com.mobile.bizo.videolibrary;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

import androidx.collection.LruCache;

@SuppressLint("NewApi")
public class BitmapLruCache extends LruCache<Object, Bitmap> {

	public BitmapLruCache(int maxSize) {
		super(maxSize);
	}

	@Override
	protected int sizeOf(Object key, Bitmap value) {
		return value.getAllocationByteCount();
	}

	@Override
	protected void entryRemoved(boolean evicted, Object key, Bitmap oldValue, Bitmap newValue) {
		// Runs on eviction, removal and replacement, so a bitmap must not be drawn after it leaves
		// the cache.
		oldValue.recycle();
	}
}
