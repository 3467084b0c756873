/*
 * Forwards each FileObserver event for one path to every callback in array order, adding the
 * watched path, because the event's own path is relative to it or null.
 */
package com.mobile.bizo.common;

import android.os.FileObserver;

/**
 * Watches a file and passes each event to the callbacks.
 */
public class FileLogObserver extends FileObserver {
	/**
	 * Every event except reads of the file.
	 */
	public static final int MASK_ALL_EXCEPT_ACCESS = FileObserver.ALL_EVENTS & ~FileObserver.ACCESS;

	public interface EventCallback {
		void onEvent(String watchedPath, int event, String path);
	}

	/**
	 * Writes each event to a LoggerSP, under a tag.
	 */
	public static class LoggerSPEventCallback implements EventCallback {
		protected final LoggerSP logger;
		protected final String tag;

		public LoggerSPEventCallback(LoggerSP logger, String tag) {
			this.logger = logger;
			this.tag = tag;
		}

		@Override
		public void onEvent(String watchedPath, int event, String path) {
			// The event mask is printed in hexadecimal so its bit flags can be read off directly.
			logger.log(tag + ": event=0x" + Integer.toHexString(event) + " watched=" + watchedPath + (path != null ? " path=" + path : ""));
		}
	}

	protected final String watchedPath;
	/**
	 * Must be non-null; an empty array makes events do nothing.
	 */
	protected final EventCallback[] callbacks;

	@SuppressWarnings("deprecation")
	public FileLogObserver(String path, int mask, EventCallback[] callbacks) {
		// Events arrive only after startWatching is called, and callbacks run on FileObserver's
		// own background thread.
		super(path, mask);
		this.watchedPath = path;
		this.callbacks = callbacks;
	}

	@Override
	public void onEvent(int event, String path) {
		for (EventCallback callback : callbacks) {
			callback.onEvent(watchedPath, event, path);
		}
	}
}
