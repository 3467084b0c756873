/*
 * Builds ffmpeg command lines as argument lists and runs each one as a child process. The merged
 * stdout and stderr go into a log, and the outcome becomes an FFmpegResult. Every command starts
 * from newCommand, which adds the binary path and -y. One of the public builders fills it in, and
 * it then runs through execute, either directly with a ProgressHandler or through runCommand,
 * which wraps a ProgressListener. The static cancelRequested flag and the runningProcesses list
 * are shared by all callers: stopProcesses destroys what is running, and execute checks the flag
 * before and after it starts a process. getMediaInfo parses the log of a probe run into a
 * ProbeInfo.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the ffmpeg executable, shipped as libffmpeg.so in the native library dir, one process per command.
 */
public class FFmpegManager {
	protected static final String LOG_TAG = "FFmpegManager";
	protected static final String BINARY_NAME = "libffmpeg.so";
	/**
	 * Group 1 captures a leading minus so negative times can be skipped, and groups 2 to 4 are
	 * hours, minutes and seconds, e.g. "time=00:01:02.50" gives 62.5 seconds through parseTime.
	 */
	private static final Pattern TIME_PATTERN = Pattern.compile("time=\\s*(-?)(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
	/**
	 * Also matches "Duration: N/A", in which case groups 1 to 3 are null and the duration stays
	 * unknown.
	 */
	private static final Pattern DURATION_PATTERN = Pattern.compile("Duration: (?:(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)|N/A)");
	/**
	 * Captures the width and height of the first "WxH" that follows the codec field of the first
	 * video stream line.
	 */
	private static final Pattern VIDEO_PATTERN = Pattern.compile("Stream #\\d+:\\d+.*?: Video: .*?, (\\d+)x(\\d+)");
	/**
	 * Captures the first word after "Audio:", which is the codec name of the first audio stream.
	 */
	private static final Pattern AUDIO_PATTERN = Pattern.compile("Stream #\\d+:\\d+.*?: Audio: (\\w+)");
	// ffmpeg gives the display matrix rotation counter-clockwise
	private static final Pattern ROTATION_PATTERN = Pattern.compile("displaymatrix: rotation of (-?\\d+(?:\\.\\d+)?) degrees");

	/**
	 * Volatile because it is read by whichever thread runs execute. While it is true, execute
	 * starts no new process and reports any run that ends as CANCELLED, whatever its exit code.
	 * Nothing in this class sets it back to false.
	 */
	public static volatile boolean cancelRequested = false;
	/**
	 * Guarded by synchronizing on the list itself. It holds each process from just after start
	 * until execute's finally block, so stopProcesses can reach it.
	 */
	public static final List<Process> runningProcesses = new ArrayList<Process>();

	/**
	 * NOT_INSTALLED and INSTALL_FAILED come only from install, and EXCEPTION only from an
	 * IOException or InterruptedException inside execute.
	 */
	public enum FFmpegResult {SUCCESS, NOT_INSTALLED, INSTALL_FAILED, FAILED, CANCELLED, EXCEPTION}

	/**
	 * Each value carries an ffmpeg filtergraph fragment used by makeVideo, plus icon and label
	 * resources. NONE has no fragment, so makeVideo puts the pass-through filter "null" in its
	 * place.
	 */
	public enum Filter {
		NONE(null, R.drawable.ffmpeg_filter_none, R.string.ffmpeg_filter_none),
		GRAYSCALE("hue=s=0", R.drawable.ffmpeg_filter_grayscale, R.string.ffmpeg_filter_grayscale),
		SEPIA("colorchannelmixer=.393:.769:.189:0:.349:.686:.168:0:.272:.534:.131", R.drawable.ffmpeg_filter_sepia, R.string.ffmpeg_filter_sepia),
		NEGATIVE("negate", R.drawable.ffmpeg_filter_negative, R.string.ffmpeg_filter_negative),
		VINTAGE("curves=preset=vintage", R.drawable.ffmpeg_filter_vintage, R.string.ffmpeg_filter_vintage);

		public final String filter;
		private final int icon;
		private final int name;

		Filter(String filter, int icon, int name) {
			this.filter = filter;
			this.icon = icon;
			this.name = name;
		}

		public int getIcon() {
			return icon;
		}

		public int getName() {
			return name;
		}
	}

	public interface FFmpegOperation {
		FFmpegResult getResult();
		Object getData();
	}

	/**
	 * The result and data are set by execute and getMediaInfo. exitCode is -1 when no exit code
	 * was obtained, either after an early cancel or after an exception.
	 */
	public static class ExecutionInfo implements FFmpegOperation {
		protected FFmpegResult result;
		protected Object data;
		public String log;
		public int exitCode;
		// seconds
		public float time;

		public FFmpegResult getResult() {
			return result;
		}

		public Object getData() {
			return data;
		}

		@Override
		public String toString() {
			return "result=" + result + ", exitCode=" + exitCode + ", time=" + time + ", data=" + data + ", log=" + log;
		}
	}

	/**
	 * Keeps the argument list so that toString can log the exact command that ran.
	 */
	public static class CommandResult extends ExecutionInfo {
		public final List<String> command;

		public CommandResult(List<String> command) {
			this.command = command;
		}

		@Override
		public String toString() {
			return "command=" + command + ", " + super.toString();
		}
	}

	public static class FFmpegInfo {
		// the file has an audio stream ffmpeg can decode
		public boolean compatible;
	}

	public static class MediaInfo extends FFmpegInfo {
		// seconds, null when unknown
		public Float duration;
	}

	/**
	 * Filled in by getMediaInfo. videoInfo stays null when the log had no video stream line.
	 */
	public static class ProbeInfo extends MediaInfo {
		public VideoInfo videoInfo;

		@Override
		public String toString() {
			return "duration=" + duration + ", compatible=" + compatible + ", video=" + videoInfo;
		}
	}

	public static class VideoInfo {
		public final int width;
		public final int height;
		// clockwise degrees, as MediaMetadataRetriever gives it
		public final int rotation;

		public VideoInfo(int width, int height, int rotation) {
			this.width = width;
			this.height = height;
			this.rotation = rotation;
		}

		@Override
		public String toString() {
			return width + "x" + height;
		}
	}

	public static class WatermarkInfo {
		public final String path;
		public final int x;
		public final int y;

		public WatermarkInfo(String path, int x, int y) {
			this.path = path;
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * The second argument is the time reported before this one in the same run, so time - prevTime is the
	 * output produced since the last call.
	 */
	public interface ProgressListener {
		void onProgress(float time, float prevTime);
	}

	public interface ProgressCallback {
		void onProgress(float time, float prevTime);
	}

	/**
	 * Reads ffmpeg's output lines and reports each new output time (seconds) to the listener.
	 */
	public static class ProgressHandler {
		private final ProgressListener listener;
		private float lastTime = 0;

		public ProgressHandler(ProgressListener listener) {
			this.listener = listener;
		}

		public void onLine(String line) {
			if (listener == null) {
				return;
			}
			Matcher m = TIME_PATTERN.matcher(line);
			// Lines with a negative time are ignored. find takes the first "time=" on the line.
			if (m.find() && m.group(1).isEmpty()) {
				float time = parseTime(m.group(2), m.group(3), m.group(4));
				// Repeated times do not fire the listener. For example, times 1.0, 1.0 and 2.5
				// produce the calls (1.0, 0) and (2.5, 1.0).
				if (time != lastTime) {
					listener.onProgress(time, lastTime);
					lastTime = time;
				}
			}
		}
	}

	/**
	 * Adapts the callback to the listener type, since both have the same signature. The callback
	 * is invoked without a null check.
	 */
	public static ProgressListener createProgressListener(final ProgressCallback callback) {
		return new ProgressListener() {
			@Override
			public void onProgress(float time, float prevTime) {
				callback.onProgress(time, prevTime);
			}
		};
	}

	public static ProgressHandler createProgressHandler(ProgressListener listener) {
		return new ProgressHandler(listener);
	}

	/**
	 * For example, "01", "02" and "03.5" give 3600 + 120 + 3.5 = 3723.5 seconds.
	 */
	protected static float parseTime(String hours, String minutes, String seconds) {
		return Integer.parseInt(hours) * 3600 + Integer.parseInt(minutes) * 60 + Float.parseFloat(seconds);
	}

	public static File getFFmpegFile(Context context) {
		return new File(context.getApplicationInfo().nativeLibraryDir, BINARY_NAME);
	}

	/**
	 * The binary ships with the app for the device's ABI only, so it is missing where it is not supported.
	 */
	public static boolean isSupported(Context context) {
		return getFFmpegFile(context).exists();
	}

	/**
	 * Unlike isSupported, this also requires execute permission on the file.
	 */
	public static boolean isBinaryAvailable(Context context) {
		File file = getFFmpegFile(context);
		return file.exists() && file.canExecute();
	}

	/**
	 * Installs nothing; it only reports the binary's state. A missing file gives NOT_INSTALLED,
	 * and a file that is present but not executable gives INSTALL_FAILED.
	 */
	public static FFmpegResult install(Context context) {
		File file = getFFmpegFile(context);
		if (!file.exists()) {
			return FFmpegResult.NOT_INSTALLED;
		}
		if (!file.canExecute()) {
			return FFmpegResult.INSTALL_FAILED;
		}
		return FFmpegResult.SUCCESS;
	}

	public static boolean needsNoAutoRotate(Context context) {
		// The binary rotates frames by the rotation metadata unless told not to; parts keep the stored
		// orientation and the rotation is written again on concat.
		return true;
	}

	/**
	 * US symbols keep '.' as the decimal separator on any device locale. Up to six decimals are
	 * kept and trailing zeros are dropped, e.g. 2.5f gives "2.5" and 3f gives "3".
	 */
	protected static String formatNumber(float number) {
		return new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(Locale.US)).format(number);
	}

	protected static String formatNumber(int number) {
		return String.valueOf(number);
	}

	/**
	 * Destroys every registered process and empties the list. It does not set cancelRequested, so
	 * execute then classifies a destroyed run from its exit code or exception unless the flag is
	 * also set.
	 */
	public static void stopProcesses(Context context) {
		synchronized (runningProcesses) {
			for (Process process : runningProcesses) {
				process.destroy();
			}
			runningProcesses.clear();
		}
	}

	/**
	 * A null listener still gets a handler, and that handler ignores every line.
	 */
	protected static CommandResult runCommand(Context context, List<String> cmd, ProgressListener listener) {
		return execute(cmd, createProgressHandler(listener));
	}

	/**
	 * Blocks the calling thread until the process exits. It reads the output one char at a time in
	 * the platform default charset and splits it into lines for the handler and the log.
	 */
	protected static CommandResult execute(List<String> cmd, ProgressHandler handler) {
		CommandResult result = new CommandResult(cmd);
		long start = System.nanoTime();
		StringBuilder log = new StringBuilder();
		Process process = null;
		try {
			// Checking before start avoids spawning a process at all once a cancel is pending.
			if (cancelRequested) {
				result.result = FFmpegResult.CANCELLED;
				result.exitCode = -1;
				return result;
			}
			// ffmpeg writes its log and progress to stderr, so merging it into stdout lets one
			// reader see everything.
			process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			// The second check happens under the same lock as stopProcesses. A cancel that arrives
			// after the first check but before this add is therefore still honoured, and the
			// process is destroyed instead of being left to run.
			synchronized (runningProcesses) {
				runningProcesses.add(process);
				if (cancelRequested) {
					process.destroy();
				}
			}
			// Closing stdin gives ffmpeg end-of-input right away, instead of a pipe that stays
			// open and unread.
			process.getOutputStream().close();
			// Progress lines end in '\r', the others in '\n'.
			Reader reader = new InputStreamReader(process.getInputStream());
			StringBuilder line = new StringBuilder();
			int c;
			while ((c = reader.read()) != -1) {
				// Consecutive separators such as "\r\n" produce no empty lines, because only a
				// non-empty buffer is flushed.
				if (c == '\r' || c == '\n') {
					if (line.length() > 0) {
						if (handler != null) {
							handler.onLine(line.toString());
						}
						log.append(line).append('\n');
						line.setLength(0);
					}
				} else {
					line.append((char) c);
				}
			}
			// Text after the last separator goes into the log but is never passed to the handler.
			log.append(line);
			result.exitCode = process.waitFor();
			// A cancel takes precedence over the exit code. Otherwise 0 means SUCCESS and any
			// other code means FAILED.
			result.result = cancelRequested ? FFmpegResult.CANCELLED : result.exitCode == 0 ? FFmpegResult.SUCCESS : FFmpegResult.FAILED;
		} catch (IOException | InterruptedException e) {
			// a killed process may close its output under the reader
			log.append(e);
			result.result = cancelRequested ? FFmpegResult.CANCELLED : FFmpegResult.EXCEPTION;
			result.exitCode = -1;
			if (!cancelRequested) {
				Log.e(LOG_TAG, "ffmpeg execution failed", e);
			}
		} finally {
			// The process may already be gone from the list if stopProcesses cleared it. remove
			// then simply finds nothing.
			if (process != null) {
				synchronized (runningProcesses) {
					runningProcesses.remove(process);
				}
			}
			result.log = log.toString();
			// Runs in finally, so elapsed seconds are recorded even for the early-cancel return.
			result.time = (System.nanoTime() - start) / 1e9f;
		}
		return result;
	}

	/**
	 * -y makes ffmpeg overwrite an existing output file instead of asking on stdin.
	 */
	protected static List<String> newCommand(Context context) {
		List<String> cmd = new LinkedList<>();
		cmd.add(getFFmpegFile(context).getAbsolutePath());
		cmd.add("-y");
		return cmd;
	}

	/**
	 * Runs "ffmpeg -i path" with no output file, which always ends in an error exit code; the probe
	 * succeeds when the input was opened and its "Duration:" line read.
	 */
	public static CommandResult getMediaInfo(Context context, String path) {
		List<String> cmd = newCommand(context);
		cmd.add("-i");
		cmd.add(path);

		// No handler is passed, so the probe reports no progress. FAILED is the expected outcome
		// here. SUCCESS, CANCELLED and EXCEPTION are returned unchanged, with no data.
		CommandResult result = execute(cmd, null);
		if (result.getResult() == FFmpegResult.FAILED) {
			Matcher duration = DURATION_PATTERN.matcher(result.log);
			// Without a Duration line, for example when the input could not be opened, the result
			// stays FAILED and data stays null.
			if (duration.find()) {
				ProbeInfo info = new ProbeInfo();
				if (duration.group(1) != null) {
					info.duration = parseTime(duration.group(1), duration.group(2), duration.group(3));
				}
				Matcher video = VIDEO_PATTERN.matcher(result.log);
				if (video.find()) {
					// The rotation is searched only from the end of the video stream match onward.
					Matcher rotation = ROTATION_PATTERN.matcher(result.log);
					int degrees = rotation.find(video.end()) ? Math.round(Float.parseFloat(rotation.group(1))) : 0;
					// Turns ffmpeg's counter-clockwise angle into clockwise degrees in 0..359. For
					// example, -90 gives 450 % 360 = 90, then (90 + 360) % 360 = 90; 90 gives 270;
					// 0 gives 0.
					info.videoInfo = new VideoInfo(Integer.parseInt(video.group(1)), Integer.parseInt(video.group(2)), ((360 - degrees) % 360 + 360) % 360);
				}
				Matcher audio = AUDIO_PATTERN.matcher(result.log);
				// Only the first audio stream is looked at. A codec named "none", or no audio
				// stream at all, leaves compatible false.
				info.compatible = audio.find() && !"none".equals(audio.group(1));
				result.data = info;
				result.result = FFmpegResult.SUCCESS;
			}
		}
		return result;
	}

	/**
	 * -ss and -t come before -i, so they apply to the input: ffmpeg seeks to startSec in src and
	 * reads duration seconds. -vn drops video, and the output format follows from dst's extension.
	 */
	public static CommandResult extractAudio(Context context, String src, float startSec, float duration, String dst, int sampleRate, ProgressHandler handler) {
		List<String> cmd = newCommand(context);
		cmd.add("-ss");
		cmd.add(formatNumber(startSec));
		cmd.add("-t");
		cmd.add(formatNumber(duration));
		cmd.add("-i");
		cmd.add(src);
		cmd.add("-vn");
		cmd.add("-ar");
		cmd.add(formatNumber(sampleRate));
		cmd.add(dst);
		return execute(cmd, handler);
	}

	public static CommandResult mixAudio(Context context, File first, File second, String output, ProgressHandler handler) {
		List<String> cmd = newCommand(context);
		cmd.add("-i");
		cmd.add(first.getAbsolutePath());
		cmd.add("-i");
		cmd.add(second.getAbsolutePath());
		// The mix lasts as long as the first input (the movie audio).
		cmd.add("-filter_complex");
		cmd.add("amix=inputs=2:duration=first");
		cmd.add(output);
		return execute(cmd, handler);
	}

	/**
	 * The concat demuxer joins the files named in listFile. -safe 0 allows absolute paths in that
	 * list. -c copy joins the streams without re-encoding, so the parts need matching codec
	 * parameters.
	 */
	public static CommandResult concatAudio(Context context, File listFile, String output, ProgressListener listener) {
		List<String> cmd = newCommand(context);
		cmd.add("-f");
		cmd.add("concat");
		cmd.add("-safe");
		cmd.add("0");
		cmd.add("-i");
		cmd.add(listFile.getAbsolutePath());
		cmd.add("-c");
		cmd.add("copy");
		cmd.add(output);
		return runCommand(context, cmd, listener);
	}

	/**
	 * Re-encodes a slice of the input's audio to AAC at 128 kbit/s and drops any video.
	 */
	public static CommandResult convertAudioPart(Context context, String input, float startSec, float duration, String output, ProgressListener listener) {
		List<String> cmd = newCommand(context);
		cmd.add("-ss");
		cmd.add(formatNumber(startSec));
		cmd.add("-t");
		cmd.add(formatNumber(duration));
		cmd.add("-i");
		cmd.add(input);
		cmd.add("-vn");
		cmd.add("-c:a");
		cmd.add("aac");
		cmd.add("-b:a");
		cmd.add("128k");
		cmd.add(output);
		return runCommand(context, cmd, listener);
	}

	/**
	 * Encodes the images named in the concat list at framesListPath into an mpeg4 stream without
	 * audio. The frame rate is fps and the bitrate is given in kbit/s.
	 */
	public static CommandResult makeVideo(Context context, String framesListPath, int threads, WatermarkInfo watermark, String output,
										  float fps, int bitrate, Filter filter, ProgressHandler handler) {
		List<String> cmd = newCommand(context);
		cmd.add("-threads");
		cmd.add(formatNumber(threads));
		cmd.add("-f");
		cmd.add("concat");
		cmd.add("-safe");
		cmd.add("0");
		cmd.add("-i");
		cmd.add(framesListPath);

		String filters = filter != null && filter != Filter.NONE ? filter.filter : "null";
		if (watermark != null) {
			cmd.add("-i");
			cmd.add(watermark.path);
			// With a watermark, the chain labels the filtered first input and overlays the second
			// input on it. For example, GRAYSCALE with x=10 and y=20 gives
			// "[0:v]hue=s=0[v];[v][1:v]overlay=10:20".
			filters = "[0:v]" + filters + "[v];[v][1:v]overlay=" + watermark.x + ":" + watermark.y;
		}
		cmd.add("-filter_complex");
		cmd.add(filters);

		cmd.add("-c:v");
		cmd.add("mpeg4");
		cmd.add("-r");
		cmd.add(formatNumber(fps));
		cmd.add("-b:v");
		// The bitrate is in kbit/s, e.g. 2000 gives "2000k".
		cmd.add(formatNumber(bitrate) + "k");
		cmd.add("-pix_fmt");
		cmd.add("yuv420p");
		cmd.add("-an");
		cmd.add(output);
		return execute(cmd, handler);
	}

	/**
	 * Joins the video parts of the list, without re-encoding them, with the audio track if there is one
	 * and writes the rotation as metadata.
	 */
	public static CommandResult concat(Context context, File listFile, File audio, int rotation, boolean audioIsMusic, String output, ProgressListener listener) {
		List<String> cmd = newCommand(context);
		cmd.add("-f");
		cmd.add("concat");
		cmd.add("-safe");
		cmd.add("0");
		cmd.add("-i");
		cmd.add(listFile.getAbsolutePath());
		if (audio != null) {
			cmd.add("-i");
			cmd.add(audio.getAbsolutePath());
			// Only video is taken from the parts and only audio from the second input, so any
			// audio inside the parts is dropped.
			cmd.add("-map");
			cmd.add("0:v");
			cmd.add("-map");
			cmd.add("1:a");
			cmd.add("-c:a");
			cmd.add("aac");
			cmd.add("-b:a");
			cmd.add("128k");
			if (audioIsMusic) {
				// music may be longer than the video
				cmd.add("-shortest");
			}
		}
		cmd.add("-c:v");
		cmd.add("copy");
		if (rotation != 0) {
			cmd.add("-metadata:s:v:0");
			// The shipped ffmpeg (5.1) takes the tag as a counter-clockwise angle; rotation is clockwise.
			cmd.add("rotate=" + ((360 - rotation % 360) % 360));
		}
		cmd.add(output);
		return runCommand(context, cmd, listener);
	}
}
