/*
 * A started service whose onTaskRemoved marks ProcessingState busy, stops the running ffmpeg work,
 * deletes the editor's temporary files and then stops itself.
 */
package com.mobile.bizo.videolibrary;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;

/**
 * Kills the ffmpeg processes and removes the work files left when the app's task is removed while
 * processing.
 */
public class EditorCleanService extends Service {

	public static void killProcesses(Context context, List<Process> processes) {
		// Holds the list's lock so the list is not changed while it is iterated.
		synchronized (processes) {
			for (Process process : processes) {
				process.destroy();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Not recreated by the system after being killed; it only waits for onTaskRemoved.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		ProcessingState.getInstance().setBusy(true);
		try {
			// One lock over both steps; the nested lock in killProcesses is reentrant.
			synchronized (FFmpegManager.runningProcesses) {
				killProcesses(this, FFmpegManager.runningProcesses);
				FFmpegManager.stopProcesses(this);
			}
			EditorTask.cleanTempFiles(this);
		} finally {
			ProcessingState.getInstance().setBusy(false);
		}
		stopSelf();
	}
}
