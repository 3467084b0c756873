package com.mobile.bizo.common;

import android.os.AsyncTask;

public class AsyncTaskHelper {

	/**
	 * Runs the task on the thread pool, so it does not wait for other tasks.
	 */
	@SafeVarargs
	public static <P> void executeAsyncTaskParallel(AsyncTask<P, ?, ?> task, P... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
