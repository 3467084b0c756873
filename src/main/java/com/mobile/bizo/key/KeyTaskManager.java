package com.mobile.bizo.key;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Runs one KeyTask at a time for an activity, with a progress dialog. After the activity is
 * re-created, the new instance's manager takes the task over with attachTask and receives its
 * result, also when the task finished in between.
 */
public class KeyTaskManager {
	private final Activity activity;
	private final KeyTaskListener listener;
	private KeyTask task;
	private ProgressDialog progressDialog;
	
	public KeyTaskManager(Activity activity, KeyTaskListener listener) {
		this.activity = activity;
		this.listener = listener;
	}
	
	/**
	 * A task of this manager that has not finished yet is cancelled first.
	 */
	public void startTask(KeyTask newTask) {
		if (task != null && task.isRunning()) {
			task.cancel();
			dismissProgress();
			listener.onCancelled();
		}
		task = newTask;
		task.setManager(this);
		listener.onStart();
		task.execute();
		updateProgress(null, null);
	}
	
	/**
	 * Takes over a task started by an earlier manager. Null means there is nothing to take over.
	 */
	public void attachTask(KeyTask oldTask) {
		if (oldTask == null) {
			return;
		}
		task = oldTask;
		task.setManager(this);
		if (task.isRunning()) {
			updateProgress(null, null);
		} else if (task.hasResult()) {
			onTaskFinished(task);
		}
	}
	
	/**
	 * Leaves the task running; a later manager may attach it.
	 */
	public void release() {
		if (task != null) {
			task.setManager(null);
		}
		dismissProgress();
	}
	
	public boolean isTaskRunning() {
		return task != null && task.isRunning();
	}
	
	/**
	 * Puts the progress dialog away while the activity is saved; updateProgress shows it again.
	 */
	public void saveState() {
		dismissProgress();
	}
	
	/**
	 * Shows the progress of the running task; a null status shows the task's title.
	 */
	public void updateProgress(String status, Integer percent) {
		if (!isTaskRunning()) {
			return;
		}
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setTitle(task.getProgressTitle());
		}
		String message = status != null ? status : task.getProgressTitle();
		if (percent != null) {
			message = message + " " + percent + "%";
		}
		progressDialog.setMessage(message);
		if (!progressDialog.isShowing() && !activity.isFinishing()) {
			progressDialog.show();
		}
	}
	
	/**
	 * The task held: running, or finished with its result not delivered yet.
	 */
	public KeyTask getRequest() {
		return task;
	}
	
	void onTaskFinished(KeyTask t) {
		dismissProgress();
		task = null;
		t.setManager(null);
		listener.onResult(t.takeResult());
	}
	
	private void dismissProgress() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}
}
