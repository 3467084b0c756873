package com.mobile.bizo.key;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A job run on a background thread by KeyTaskManager. It keeps only the application context, so
 * it may outlive the activity that started it; a result that arrives while no manager is attached
 * waits for the next one.
 */
public abstract class KeyTask {
	protected final Context context;
	private final String progressTitle;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private KeyTaskManager manager;
	private boolean running;
	private boolean cancelled;
	private KeyTaskResult result;
	
	public KeyTask(Activity activity, String progressTitle) {
		this.context = activity.getApplicationContext();
		this.progressTitle = progressTitle;
	}
	
	/**
	 * Runs on a background thread.
	 */
	protected abstract KeyTaskResult doInBackground();
	
	String getProgressTitle() {
		return progressTitle;
	}
	
	boolean isRunning() {
		return running;
	}
	
	void setManager(KeyTaskManager manager) {
		this.manager = manager;
	}
	
	/**
	 * Returns the undelivered result once and forgets it.
	 */
	KeyTaskResult takeResult() {
		KeyTaskResult r = result;
		result = null;
		return r;
	}
	
	boolean hasResult() {
		return result != null;
	}
	
	void cancel() {
		cancelled = true;
		manager = null;
	}
	
	void execute() {
		running = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final KeyTaskResult r = doInBackground();
				handler.post(new Runnable() {
					@Override
					public void run() {
						running = false;
						if (cancelled) {
							return;
						}
						result = r != null ? r : new KeyTaskResult(false, null);
						if (manager != null) {
							manager.onTaskFinished(KeyTask.this);
						}
					}
				});
			}
		}, getClass().getSimpleName()).start();
	}
}
