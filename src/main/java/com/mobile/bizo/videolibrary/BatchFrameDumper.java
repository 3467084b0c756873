/*
 * Turns a fraction of the movie into numbered jpg frames in outDir, one batch of up to
 * BATCH_DURATION seconds per nextBatch call, and writes a concat list for each batch. Each
 * nextBatch first empties outDir, so the caller must be done with a batch's frames and list before
 * asking for the next one. Progress is reported in seconds of the range, and failures surface as
 * the unchecked FFmpegException or its NotEnoughSpaceException subclass.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Dumps the frames of a range of the movie as jpg files, a batch at a time so that only one batch of frames
 * takes disk space, and lists each batch for ffmpeg's concat demuxer.
 */
public class BatchFrameDumper {
	/**
	 * Seconds of movie per batch, so at 30 fps a batch holds at most 120 frames.
	 */
	protected static final float BATCH_DURATION = 4f;
	// estimated size of one dumped frame
	protected static final long FRAME_BYTES = 100 * 1024;

	public interface ProgressListener {
		void onProgress(float progress, float max);
	}

	public static class BatchInfo {
		public final String description;
		public final String frameListPath;

		public BatchInfo(String description, String frameListPath) {
			this.description = description;
			this.frameListPath = frameListPath;
		}
	}

	/**
	 * Unchecked, so it passes straight out of nextBatch; executionInfo carries the failed command
	 * or its result.
	 */
	public static class FFmpegException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		public final FFmpegManager.ExecutionInfo executionInfo;

		public FFmpegException(String message, FFmpegManager.ExecutionInfo executionInfo) {
			super(message);
			this.executionInfo = executionInfo;
		}
	}

	public static class NotEnoughSpaceException extends FFmpegException {
		private static final long serialVersionUID = 1L;

		public NotEnoughSpaceException(String message, FFmpegManager.ExecutionInfo executionInfo) {
			super(message, executionInfo);
		}
	}

	protected final Activity activity;
	protected final File input;
	protected final File outDir;
	protected final float movieDuration;
	protected float frameRate = EditorTask.DEFAULT_FPS;
	/**
	 * Fractions of movieDuration from 0 to 1; the defaults dump the whole movie.
	 */
	protected float startPerc = 0f, endPerc = 1f;
	/**
	 * Output frame size; 0 in either keeps the size of the source.
	 */
	protected int width, height;
	protected ProgressListener progressListener;
	/**
	 * Index of the next batch, used in its file prefix, and seconds already dumped, counted from
	 * the range start; both advance only after a batch succeeds.
	 */
	protected int batch;
	protected float dumpedDuration;

	public BatchFrameDumper(Activity activity, File input, File outDir, float movieDuration) {
		this.activity = activity;
		this.input = input;
		this.outDir = outDir;
		this.movieDuration = movieDuration;
	}

	public void setFrameRate(float frameRate) {
		this.frameRate = frameRate;
	}

	public void setRange(float startPerc, float endPerc) {
		this.startPerc = startPerc;
		this.endPerc = endPerc;
	}

	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	public void setResolution(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Seconds in the range, e.g. 0.25 to 0.75 of a 20 s movie gives 10.
	 */
	public float getTotalDuration() {
		return (endPerc - startPerc) * movieDuration;
	}

	/**
	 * Deletes the frames of the previous batch and dumps the next one.
	 * @return the batch, or null when the range is done
	 */
	public BatchInfo nextBatch() {
		deleteFrames();
		// A 10 s range gives batches of 4, 4 and 2 s, then 0, which ends the sequence.
		float duration = Math.min(BATCH_DURATION, getTotalDuration() - dumpedDuration);
		// Less than one frame left also ends it, e.g. 0.02 s at 30 fps is 0.6 frames.
		if (duration * frameRate < 1f) {
			return null;
		}
		// Absolute seek time: with startPerc 0.25 of a 20 s movie, the second batch starts at 5 +
		// 4 = 9 s.
		float start = startPerc * movieDuration + dumpedDuration;
		String prefix = String.format(Locale.US, "batch%d_", batch);

		List<String> cmd = FFmpegManager.newCommand(activity);
		if (FFmpegManager.needsNoAutoRotate(activity)) {
			cmd.add("-noautorotate");
		}
		cmd.add("-ss");
		cmd.add(FFmpegManager.formatNumber(start));
		cmd.add("-t");
		cmd.add(FFmpegManager.formatNumber(duration));
		cmd.add("-i");
		cmd.add(input.getAbsolutePath());
		cmd.add("-r");
		cmd.add(FFmpegManager.formatNumber(frameRate));
		if (width > 0 && height > 0) {
			cmd.add("-s");
			cmd.add(width + "x" + height);
		}
		cmd.add("-q:v");
		cmd.add("2");
		// Frames are named batch0_00001.jpg and so on; the zero padding makes name order equal
		// frame order in listFrames.
		cmd.add(new File(outDir, prefix + "%05d.jpg").getAbsolutePath());

		// Checked before ffmpeg runs: 4 s at 30 fps needs 120 frames of FRAME_BYTES, 12,288,000
		// bytes.
		if (outDir.getUsableSpace() < (long) (duration * frameRate) * FRAME_BYTES) {
			throw new NotEnoughSpaceException("Not enough space for frames", new FFmpegManager.CommandResult(cmd));
		}
		// ffmpeg reports time within this batch, so the batch start is added to give time within
		// the range.
		final float batchStart = dumpedDuration;
		FFmpegManager.CommandResult result = FFmpegManager.runCommand(activity, cmd, new FFmpegManager.ProgressListener() {
			@Override
			public void onProgress(float time, float prevTime) {
				publishProgress(batchStart + time);
			}
		});
		if (result.getResult() != FFmpegManager.FFmpegResult.SUCCESS) {
			// A full disk during the run is told apart only by the ffmpeg log text.
			if (result.log.contains("No space left on device")) {
				throw new NotEnoughSpaceException("Frame dump failed, no space left", result);
			}
			throw new FFmpegException("Frame dump failed with exitCode=" + result.exitCode, result);
		}
		// Only this batch's frames are found, since deleteFrames emptied outDir first.
		File[] frames = listFrames();
		// If no frames were written, the sequence also ends, even when the range is not done.
		if (frames.length == 0) {
			return null;
		}
		File list = new File(outDir, prefix + "list.txt");
		try {
			writeFrameList(list, frames);
		} catch (IOException e) {
			throw new FFmpegException("Writing frame list failed: " + e, result);
		}
		dumpedDuration += duration;
		publishProgress(dumpedDuration);
		String description = String.format(Locale.US, "batch=%d, start=%.3f, duration=%.3f, frames=%d", batch, start, duration, frames.length);
		batch++;
		return new BatchInfo(description, list.getAbsolutePath());
	}

	/**
	 * Clamped so the reported value never goes past the range total.
	 */
	protected void publishProgress(float dumped) {
		if (progressListener != null) {
			progressListener.onProgress(Math.min(dumped, getTotalDuration()), getTotalDuration());
		}
	}

	protected File[] listFrames() {
		File[] frames = outDir.listFiles((dir, name) -> name.endsWith(".jpg"));
		if (frames == null) {
			return new File[0];
		}
		Arrays.sort(frames);
		return frames;
	}

	/**
	 * Each frame lasts 1/fps; the last one is listed twice, because the concat demuxer ignores the
	 * duration of the last entry.
	 */
	protected void writeFrameList(File list, File[] frames) throws IOException {
		String duration = "duration " + FFmpegManager.formatNumber(1f / frameRate) + "\n";
		BufferedWriter out = new BufferedWriter(new FileWriter(list));
		try {
			for (File frame : frames) {
				out.write("file '" + frame.getAbsolutePath() + "'\n" + duration);
			}
			out.write("file '" + frames[frames.length - 1].getAbsolutePath() + "'\n");
		} finally {
			out.close();
		}
	}

	/**
	 * Removes every file in outDir, list files included, not only frames.
	 */
	protected void deleteFrames() {
		File[] files = outDir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	public void release() {
		deleteFrames();
	}
}
