/*
 * Copies the content at source into target, then reads duration, size and rotation, first with
 * MediaMetadataRetriever and, when that finds no video track or no positive duration, with an
 * ffmpeg probe. Success returns a CopyVideoResult; an exception or missing metadata deletes target
 * and returns a failed result with no data.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.mobile.bizo.common.FileHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.key.KeyTask;
import com.mobile.bizo.key.KeyTaskResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Copies the picked video into app storage and reads its duration, size and rotation. Fails when
 * the copy has no video track or no duration.
 */
public class CopyVideoTask extends KeyTask {
	protected static final String TAG = "CopyVideoTask";

	/**
	 * The numbers are ints because the editor reads them from int extras.
	 */
	public static class CopyVideoResult implements Serializable {
		public File videoFile;
		/**
		 * Path of the picked video, or null when its Uri has none.
		 */
		public String orgPath;
		public int durationMs;
		public int resolutionX;
		public int resolutionY;
		public int rotation;
	}

	protected final Uri source;
	protected final File target;

	public CopyVideoTask(Activity activity, String progressTitle, Uri source, File target) {
		super(activity, progressTitle);
		this.source = source;
		this.target = target;
	}

	/**
	 * Exceptions from copying or reading, runtime ones included, are logged and end in the same
	 * failure path as missing metadata.
	 */
	@Override
	protected KeyTaskResult doInBackground() {
		try {
			copy();
			CopyVideoResult result = readMetadata();
			if (result != null) {
				result.orgPath = getOrgPath();
				return new KeyTaskResult(true, result);
			}
		} catch (Exception e) {
			Log.e(TAG, "Copying " + source + " has failed", e);
		}
		// Reached on every failure, so no partial or unreadable copy stays behind.
		target.delete();
		return new KeyTaskResult(false, null);
	}

	protected void copy() throws IOException {
		// Creates the folder of target so the output stream can be opened.
		target.getParentFile().mkdirs();
		InputStream in = context.getContentResolver().openInputStream(source);
		if (in == null) {
			throw new IOException("Cannot open " + source);
		}
		FileHelper.copy(in, new FileOutputStream(target));
	}

	protected CopyVideoResult readMetadata() throws IOException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(target.getAbsolutePath());
			int durationMs = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			// The retriever gives "yes" when the file has a video track; a missing or unparsable
			// duration is 0 here, which also sends the file to the probe.
			if (!"yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)) || durationMs <= 0) {
				return probeMetadata();
			}
			CopyVideoResult result = new CopyVideoResult();
			result.videoFile = target;
			result.durationMs = durationMs;
			result.resolutionX = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
			result.resolutionY = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
			result.rotation = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
			return result;
		} finally {
			// Released in every case, including when the probe result is returned.
			retriever.release();
		}
	}

	/**
	 * For files the platform reader cannot read: the app's ffmpeg, the reader of the processing.
	 */
	protected CopyVideoResult probeMetadata() {
		FFmpegManager.CommandResult probe = FFmpegManager.getMediaInfo(context, target.getAbsolutePath());
		FFmpegManager.ProbeInfo info = (FFmpegManager.ProbeInfo) probe.getData();
		// A failed probe, a missing video stream or a non-positive duration gives null, which
		// doInBackground treats as failure.
		if (probe.getResult() != FFmpegManager.FFmpegResult.SUCCESS || info.videoInfo == null || info.duration == null || info.duration <= 0) {
			return null;
		}
		CopyVideoResult result = new CopyVideoResult();
		result.videoFile = target;
		// Probe seconds to milliseconds, e.g. 12.3456 s becomes 12346.
		result.durationMs = Math.round(info.duration * 1000);
		result.resolutionX = info.videoInfo.width;
		result.resolutionY = info.videoInfo.height;
		result.rotation = info.videoInfo.rotation;
		return result;
	}

	/**
	 * A runtime failure to resolve the Uri leaves orgPath null instead of failing the copy.
	 */
	protected String getOrgPath() {
		try {
			return FileHelper.getPathFromUri(context, source);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Missing or non-numeric metadata reads as 0, e.g. " 1920 " gives 1920 and "abc" gives 0.
	 */
	private static int parseInt(String value) {
		try {
			return value != null ? Integer.parseInt(value.trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
