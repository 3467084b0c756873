package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Samples the CPU time and memory use of a process while a video is processed and logs them.
 */
public class ResourceMonitor {
	protected static final String LOG_TAG = "ResourceMonitor";
	protected static final long INTERVAL_MS = 2000;

	protected final int pid;
	protected Thread thread;
	protected long peakMemory;

	public ResourceMonitor(Context context, int pid) {
		this.pid = pid > 0 ? pid : android.os.Process.myPid();
	}

	public synchronized void start() {
		if (thread != null) {
			return;
		}
		peakMemory = 0;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (!Thread.currentThread().isInterrupted()) {
						sample();
						Thread.sleep(INTERVAL_MS);
					}
				} catch (InterruptedException e) {
					// stopped
				}
			}
		}, LOG_TAG);
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stop() {
		if (thread != null) {
			thread.interrupt();
			thread = null;
			sample();
			Log.i(LOG_TAG, "pid=" + pid + ", peakMemory=" + peakMemory);
		}
	}

	protected void sample() {
		Runtime runtime = Runtime.getRuntime();
		long usedMemory = runtime.totalMemory() - runtime.freeMemory();
		peakMemory = Math.max(peakMemory, usedMemory);
		Log.d(LOG_TAG, "pid=" + pid + ", cpuTicks=" + readCpuTicks() + ", usedMemory=" + usedMemory);
	}

	/**
	 * User plus system time of the process in clock ticks, from /proc/<pid>/stat, or -1.
	 */
	protected long readCpuTicks() {
		try (FileInputStream in = new FileInputStream(new File("/proc/" + pid + "/stat"))) {
			byte[] buffer = new byte[1024];
			String stat = new String(buffer, 0, Math.max(0, in.read(buffer)));
			// fields after the command name, which is in parentheses and may hold spaces
			String[] fields = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
			return Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
		} catch (IOException | RuntimeException e) {
			return -1;
		}
	}
}
