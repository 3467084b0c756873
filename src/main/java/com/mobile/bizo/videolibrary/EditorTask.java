/*
 * Trims a time range out of an input movie and re-encodes it in the background. The range is split
 * among worker threads. Each thread dumps frames in batches and encodes every batch into a part
 * file with FFmpeg, while the calling thread prepares audio and an optional extra movie. The parts
 * are then concatenated with the audio into one output file. Worker threads share the result, the
 * first recorded error and synchronized per-part maps. If a multithreaded run fails, the state is
 * reset and the dump runs again on one thread. onPostExecute reports the output or the failure to
 * a listener and may send an error report.
 */
package com.mobile.bizo.videolibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ProgressBar;

import com.mobile.bizo.common.AcraLogger;
import com.mobile.bizo.common.CrashlyticsLogger;
import com.mobile.bizo.common.FileHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * AsyncTask with no parameters and no result; progress is published as a pair (current, max) on a
 * 0..progressMax scale and rescaled for the ProgressBar.
 */
public class EditorTask extends AsyncTask<Void, Integer, Void>{
	/**
	 * DEFAULT_FPS feeds the space estimate and getFrameRate; OUTPUT_FPS is the rate handed to the
	 * frame dumper.
	 */
	public static final float DEFAULT_FPS = 25f;
	public static final float OUTPUT_FPS = 25f;

	/**
	 * Returned by calculateThreadCount when there is too little free space or the selected part is
	 * under one second.
	 */
	protected static final int SINGLE_THREAD = 1;
	/**
	 * First %d is the part (thread) number, second the batch index, so part 1 batch 2 becomes
	 * video_1_2.mp4 inside workDir.
	 */
	protected static final String PART_FILE_FORMAT = "video_%d_%d.mp4";
	protected static final String PREFERENCES_NAME = "processingPreferences";
	/**
	 * The count under this key survives between runs in private shared preferences and is read
	 * when choosing the thread count and deciding on reports.
	 */
	protected static final String EXIT_CODE_9_COUNT_KEY = "ffmpegExitCode9Occurrences";
	/**
	 * Exit code treated as "FFmpeg process was killed"; seeing it limits later runs to at most two
	 * cores.
	 */
	protected static final int FFMPEG_KILLED_EXIT_CODE = 9;

	/**
	 * Any failing step overwrites result with one of the failure values; onPostExecute branches
	 * only on SUCCESS versus everything else.
	 */
	public enum Result {SUCCESS, NOT_ENOUGH_MEMORY, FFMPEG_ERROR, SOX_ERROR, UNKNOWN_ERROR, CODER_ERROR};

	/**
	 * Both callbacks run from onPostExecute; the data argument comes from the getResultData or
	 * getErrorData hooks.
	 */
	public static interface ProcessListener {
		public abstract void onCompleted(Uri finalUri, boolean storedInternally, File thumbFile, Object data);
		public abstract void onFailed(Object data);
	}

	/**
	 * Thrown by extractPart when encoding a batch fails, carrying the FFmpeg exit code of that
	 * batch.
	 */
	public static class MakeVideoException extends RuntimeException {
		private static final long serialVersionUID = 2L;
		public final int exitCode;

		public MakeVideoException(int exitCode) {
			super("ExitCode=" + exitCode);
			this.exitCode = exitCode;
		}
	}
	/**
	 * Recorded as the fatal error by runConcat when a concat attempt that must not fail does fail.
	 */
	protected static class ConcatException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public ConcatException(int exitCode) {
			super("ExitCode=" + exitCode);
		}
	}
	/**
	 * Recorded when FFmpeg installation fails and FFmpegManager reports the device as unsupported.
	 */
	protected static class FFmpegNotAvailableException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public FFmpegNotAvailableException() {
			super("FFmpeg not found");
		}
	}

	/**
	 * Recorded when FFmpeg installation fails on a device that FFmpegManager reports as supported.
	 */
	protected static class FFmpegInstallException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public FFmpegInstallException() {
			super("FFmpeg installation failed");
		}
	}

	/**
	 * Declared by the applySox hook; mixAudio catches it like any other exception.
	 */
	public static class SoxException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public SoxException(String detailMessage) {
			super(detailMessage);
		}

		public SoxException(Throwable throwable) {
			super(throwable);
		}

	}

	/**
	 * Thrown when music extraction or music concatenation fails; prepareMusicFile retries
	 * extraction from a local copy before letting it through.
	 */
	public static class AudioException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public AudioException(String detailMessage) {
			super(detailMessage);
		}

		public AudioException(Throwable throwable) {
			super(throwable);
		}

	}


	/**
	 * IOException subtype that copyFile throws when the copy comes up short or the system message
	 * reports a full device.
	 */
	protected static class NoSpaceLeftException extends IOException {

		private static final long serialVersionUID = 1L;

		public NoSpaceLeftException(String message) {
			super(message);
		}

		public NoSpaceLeftException(Throwable cause) {
			super(cause);
		}		
	}

	public static final String VIDEO_PREFIX = "video_";
	/**
	 * Longest and shortest side bound for non-HD output; also the pixel-count threshold in
	 * getVideoBitrate.
	 */
	protected static Point DEFAULT_RESOLUTION = new Point(960, 540);
	protected static final Point HD_RESOLUTION = new Point(1280, 720);
	/**
	 * Sample rate passed to FFmpeg for both movie audio and music extraction.
	 */
	protected static int SAMPLE_RATE = 16000;

	/**
	 * Custom data limits given to the logger in the constructor.
	 */
	protected static final int MAX_CUSTOM_DATA_LENGTH = 3500;
	protected static final int CUSTOM_DATA_TRUNCATE_LENGTH = 500;

	/**
	 * Decodes a frame at the retriever's default time and reads the bitmap's width and height,
	 * recycling the bitmap and releasing the retriever before returning.
	 */
	private static Point getVideoResolution(Context context, String uri) throws IOException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(uri);
		Bitmap bmp = retriever.getFrameAtTime();
		Point size = new Point(bmp.getWidth(), bmp.getHeight());
		bmp.recycle();
		retriever.release();
		return size;
	}

	protected final Activity activity;
	/**
	 * The "videos" subfolder of the work directory; it holds the part files and list.txt and is
	 * recreated empty in the constructor.
	 */
	protected final File workDir;

	protected File inputFile;
	/**
	 * Drives the output size in scaleToFit and the larger-than-Full-HD check in
	 * calculateThreadCount.
	 */
	protected final Point inputResolution;
	protected final int rotation;
	protected boolean hdOutput;
	/**
	 * errorLock guards fatalError and exitCodeLock guards exitCode9Handled, since worker threads
	 * write both.
	 */
	protected final Object errorLock = new Object();
	protected final Object exitCodeLock = new Object();
	/**
	 * The first error recorded in a run; onPostExecute sends it in the failure report.
	 */
	protected Throwable fatalError;
	/**
	 * Exception from the second mixAudio call; it is reported after a successful run unless the
	 * run was cancelled.
	 */
	protected Exception mixError;
	/**
	 * Starts as SUCCESS and is overwritten by any failing step, from the task thread or from
	 * worker threads.
	 */
	protected Result result = Result.SUCCESS;
	protected File thumbnailFile;
	/**
	 * outputFile and outputUri can be replaced by the concat methods depending on where the result
	 * could be saved.
	 */
	protected File outputFile;
	protected Uri outputUri;
	protected Point outputResolution;
	/**
	 * musicSource is the user's music; musicFile is its extracted, repeated version matching the
	 * part length, built once in mixAudio.
	 */
	protected File musicSource;
	protected File musicFile;
	protected FFmpegManager.WatermarkInfo watermarkInfo;
	/**
	 * Last time position reported while extracting music; prepareMusic treats it as the music's
	 * length.
	 */
	protected float extractedMusicDuration;
	protected boolean watermarkEnabled;

	protected ProgressBar progressBar;
	/**
	 * startTimeMs, endTimeMs and durationMs are milliseconds of the input movie.
	 */
	protected final int startTimeMs;
	protected final int endTimeMs;
	protected final int durationMs;

	protected ProcessListener listener;

	protected boolean cancelled;

	protected FFmpegManager.Filter filter;

	protected boolean audioEnabled;

	/**
	 * Fractions of overall progress: finishWeight is fixed at 0.05, and setProgressWeights shares
	 * the remaining 0.95 among the other stages.
	 */
	protected float filterWeight, extraMovieWeight, audioWeight, finishWeight = 0.05f;
	protected float frameDumpWeight;
	/**
	 * Per-stage progress values in the range 0..1, multiplied by the weights above.
	 */
	protected float extraMovieProgress, audioProgress, finishProgress;

	/**
	 * True when saving to the gallery failed and the output was kept as an app-private temp file;
	 * then no thumbnail or media scan is done.
	 */
	protected boolean storedInternally;
	/**
	 * Set when an FFmpeg log or exception shows the disk is full; suppresses the error report.
	 */
	protected boolean noSpace = false;
	/**
	 * Lets one run count only one exit-code-9 occurrence, however many threads hit it.
	 */
	protected boolean exitCode9Handled = false;

	protected float selectedPartDuration;

	protected final int progressMax = 1000;

	protected final AcraLogger logger;


	/**
	 * batchCounts maps part number to the number of successfully encoded batches, and
	 * writeListEntries reads it to list the part files. The progress maps hold each part's
	 * fraction done and are averaged over threadsNum.
	 */
	protected final Map<Integer, Integer> batchCounts = Collections.synchronizedMap(new HashMap<Integer, Integer>());
	protected final Map<Integer, Float> filterProgress = Collections.synchronizedMap(new HashMap<Integer, Float>());
	protected final Map<Integer, Float> frameDumpProgress = Collections.synchronizedMap(new HashMap<Integer, Float>());

	/**
	 * threadsNum is the current worker count and can drop to 1 on fallback; initialThreadCount
	 * keeps the first value.
	 */
	protected int threadsNum = 1;
	protected boolean singleThread = false;
	protected Thread[] workerThreads;
	protected int initialThreadCount;

	/**
	 * Defaults: non-HD output, no filter, audio on, no music.
	 */
	public EditorTask(Activity activity, File inputFile, int startTimeMs, int endTimeMs, int durationMs, Point inputResolution, int rotation) {
		this(activity, inputFile, startTimeMs, endTimeMs, durationMs, inputResolution, rotation, false, FFmpegManager.Filter.NONE, true, null);
	}

	/**
	 * Besides storing arguments, the constructor wipes the previous work directory, starts the
	 * cleanup service, creates workDir and fixes the output names, so each new task starts from an
	 * empty work area.
	 */
	public EditorTask(Activity activity, File inputFile, int startTimeMs, int endTimeMs, int durationMs, Point inputResolution, int rotation, boolean hdOutput, FFmpegManager.Filter filter, boolean audioEnabled, File musicFile) {
		this.startTimeMs = startTimeMs;
		this.endTimeMs = endTimeMs;
		this.durationMs = durationMs;
		this.activity = activity;
		this.inputFile = inputFile;
		this.inputResolution = inputResolution;
		this.rotation = rotation;
		this.hdOutput = hdOutput;
		this.filter = filter;
		this.audioEnabled = audioEnabled;
		this.musicSource = musicFile;

		// Needs activity already assigned, because createLogger reads the application object.
		logger = createLogger();
		logger.setMaxCustomDataLength(MAX_CUSTOM_DATA_LENGTH, CUSTOM_DATA_TRUNCATE_LENGTH);

		// Deletes the whole work directory from any earlier run. It must come before
		// createWorkDir, or the new workDir inside it would be removed.
		cleanTempFiles(this.activity);
		// kills the processes and cleans the work files if the app's task is removed meanwhile
		activity.startService(new Intent(activity, EditorCleanService.class));

		// workDir must exist before worker threads write part files into it.
		workDir = createWorkDir();

		// Output and thumbnail get the same timestamp so their base names match.
		initOutputFiles();

		logMessage("constructor called");
	}

	/**
	 * Produces a file-name-friendly stamp made of hyphens, a T and dots, with no colons.
	 */
	public static String currentTimestamp() {
		Date now = new Date();
		return new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ss", Locale.US).format(now).replace(':', '.');
	}

	/**
	 * Both logger kinds prefix custom data with the same marker; the app setting chooses which
	 * backend gets the report.
	 */
	protected AcraLogger createLogger() {
		if(((VideoLibraryApp) activity.getApplication()).isFirebaseCrashlyticsEnabled()) {
			return new CrashlyticsLogger("\nCUSTOMDATA_");
		}
		return new AcraLogger("\nCUSTOMDATA_");
	}

	public void setWatermarkEnabled(boolean watermarkEnabled) {
		this.watermarkEnabled = watermarkEnabled;
	}

	/**
	 * Removes the whole work directory, including frames, audio, music files and the videos
	 * subfolder.
	 */
	public static void cleanTempFiles(Context context) {
		File workDir = StorageDirs.getWorkDir(context);
		deleteRecursively(workDir);
	}

	public void setListener(ProcessListener listener) {
		this.listener = listener;
	}

	/**
	 * Output goes to the videos directory as video_<timestamp><ext>, and the thumbnail to the
	 * thumbs directory with a .jpg ending (null if that directory is unavailable). The
	 * single-thread fallback calls this again so the retry gets fresh names.
	 */
	protected void initOutputFiles() {
		String timestamp = currentTimestamp();
		outputFile = new File(StorageDirs.getVideosDir(activity), VIDEO_PREFIX + timestamp + getFileExtension());
		File tmpThumbsDir = StorageDirs.getThumbsDir(activity);
		thumbnailFile = tmpThumbsDir != null ? new File(tmpThumbsDir, VIDEO_PREFIX + timestamp + ".jpg") : null;
	}

	/**
	 * Deleting first guarantees no part files from another run end up in list.txt.
	 */
	protected File createWorkDir() {
		File workDir = new File(StorageDirs.getWorkDir(activity), "videos"); // Temporary directory for processing
		deleteRecursively(workDir); // Make sure work directory is empty
		workDir.mkdirs();
		return workDir;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	/**
	 * Returns true only when the activity is a BaseActivity whose app logger received the line.
	 */
	protected boolean logMessage(String message) {
		if(activity instanceof BaseActivity) {
			((BaseActivity)activity).getAppLogger().log(getLogTag() + ": " + message);
			return true;
		}

		return false;
	}

	protected String getLogTag() {
		return "EditorTask";
	}

	/**
	 * Only the first error is kept; later errors from other threads or steps are ignored so the
	 * report shows the root cause.
	 */
	protected void recordError(Throwable e) {
		synchronized(errorLock) {
			if(fatalError == null) {
				fatalError = e;
			}
		}
	}

	/**
	 * Counts a possible exit code 9 before recording, so onPostExecute can decide whether to skip
	 * the report.
	 */
	protected void handleFFmpegException(BatchFrameDumper.FFmpegException e) {
		handleExitCode9(e.executionInfo);
		recordError(e);
	}

	/**
	 * Logs the inputs, then returns 1 if the estimated need exceeds free work space or the part is
	 * under 1 s. Otherwise it takes the core count (2 if unknown), caps it at 2 after any past
	 * exit code 9 or for sources above Full HD on devices under 1.5 GiB, and finally caps it at 3.
	 * Example: 8 cores, a 3840x2160 source and 1 GiB of device memory give 2.
	 */
	protected int calculateThreadCount(float movieSelectedPartDuration, boolean convertExtraMovie) {
		long neededBytes = (this.estimateNeededSpace(movieSelectedPartDuration, convertExtraMovie));
		logger.putCustomData(tagKey("neededSpace"), neededBytes);

		long freeSpaceBytes = DeviceInfo.getAvailableSpace(StorageDirs.getWorkDir(activity));
		logger.putCustomData(tagKey("spaceAvailable"), freeSpaceBytes);

		int cores = CpuInfo.getCoreCount();
		logger.putCustomData(tagKey("cores"), cores);

		long maxMemory = DeviceInfo.getMaxMemory();
		logger.putCustomData(tagKey("maxMemory"), maxMemory);

		long deviceMemory = DeviceInfo.getDeviceMemory(activity);
		logger.putCustomData(tagKey("deviceMemory"), deviceMemory);
		if(neededBytes > freeSpaceBytes) { // If there is not enough space for output file we use single thread
			return SINGLE_THREAD;
		}
		
		if(movieSelectedPartDuration < 1.0f) { // If movie is too short use single thread
			return SINGLE_THREAD;
		}

		if(cores <= 0) {
			cores = 2; // "A reasonable default value"
		}
		if(getExitCode9Occurrences() > 0) {
			// In case of occurrences of the exit code 9. We will have a limited number of cores.
			cores = Math.min(cores, 2);
		}
		boolean sourceLargerThanHD = inputResolution.x * inputResolution.y > 1920 * 1080;
		boolean lowMemory = deviceMemory < 1536 * 1024 * 1024;
		if(sourceLargerThanHD && lowMemory) { // Use a limited number of cores for movies larger than Full HD on devices with too small amount of memory.
			cores = Math.min(cores, 2);
		}
		return Math.min(cores, 3);
	}

	/**
	 * Sums raw frames at about 100 KiB each, output at the bitrate in kbit/s, audio at 100 kB per
	 * second and 2 MiB for an extra movie, then adds 15%. Example: 10 s at 2500 gives 25,600,000 +
	 * 3,200,000 + 1,000,000 = 29,800,000, times 1.15 = 34,270,000 bytes. It relies on
	 * outputResolution being set already.
	 */
	protected long estimateNeededSpace(float movieSelectedPartDuration, boolean convertExtraMovie) {
		return (long) ((
						(long) (DEFAULT_FPS * movieSelectedPartDuration * (1024 * 100)) + //source data
						(long) (getVideoBitrate() * movieSelectedPartDuration * 1024 / 8f) + //output data
						(long) (movieSelectedPartDuration * (100 * 1000)) +	//audio
						(convertExtraMovie ? 2 * 1024 * 1024L : 0L) //extra movie
						) * 1.15f);
	}

	public boolean isCancelRequested() {
		return cancelled;
	}

	/**
	 * Sets the local flag and the global FFmpeg cancel flag, then kills the app's FFmpeg processes
	 * on a separate thread while holding the lock of the runningProcesses list. The background
	 * pipeline ends when its processes die; it is not interrupted directly.
	 */
	public void cancelEditing() {
		cancelled = true;
		FFmpegManager.cancelRequested = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized(FFmpegManager.runningProcesses) {
					// Kill remaining FFmpeg processes for app
					EditorCleanService.killProcesses(activity, FFmpegManager.runningProcesses);
					FFmpegManager.stopProcesses(activity);
				}
			}
		}).start();
	}

	/**
	 * Weights are proportional to rough per-second sizes. Example: 10 s without extra movie gives
	 * 5.1 + 8.4 + 1.5 = 15. Frame dump gets 0.34 × 0.95 = 0.323, filter 0.56 × 0.95 = 0.532 and
	 * audio 0.1 × 0.95 = 0.095.
	 */
	protected void setProgressWeights(float movieSelectedPartDuration, boolean convertExtraMovie) {
		float extraMovieSize = convertExtraMovie ? 2f : 0f;
		float rawFramesSize = 0.51f * movieSelectedPartDuration;
		float filterSize = 0.84000003f * movieSelectedPartDuration;
		float audioSize = movieSelectedPartDuration * 0.15f;
		float fullSize = extraMovieSize + rawFramesSize + filterSize + audioSize;

		frameDumpWeight = (rawFramesSize / fullSize) * (1f - finishWeight);
		filterWeight = (filterSize / fullSize) * (1f - finishWeight);
		extraMovieWeight = (extraMovieSize / fullSize) * (1f - finishWeight);
		audioWeight =  (audioSize / fullSize) * (1f - finishWeight);
	}

	protected void completeAudioProgress() {
		audioProgress = 1f;
		publishOverallProgress();
	}

	/**
	 * Called from worker threads and the task thread. The per-part maps are averaged over
	 * threadsNum, so parts that haven't reported yet count as zero. publishProgress hands the
	 * value to the UI thread.
	 */
	protected void publishOverallProgress() {
		float progressAcc = 0f;
		progressAcc += extraMovieWeight * extraMovieProgress;
		progressAcc += frameDumpWeight * averageProgress(frameDumpProgress, threadsNum);
		progressAcc += filterWeight * averageProgress(filterProgress, threadsNum);
		progressAcc += audioWeight * audioProgress;
		progressAcc += finishWeight * finishProgress;

		progressAcc *= progressMax;

		publishProgress((int)progressAcc, progressMax);
	}

	/**
	 * Divides by the number of entries present rather than by the thread count.
	 */
	protected float averageProgress(Map<Integer, Float> data) {
		return averageProgress(data, data.size());
	}

	protected float averageProgress(Map<Integer, Float> data, int divider) {
		// Iterating the values of a synchronizedMap must be done while holding the map's own lock,
		// or concurrent puts could break the loop.
		synchronized (data) {
			float result = 0f;
			for(Float i : data.values()) {
				result += i;
			}
			return result / divider;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if(progressBar != null) {
			int max = progressBar.getMax();
			int progress = (int) (max * ((float)values[0] / (float)values[1]));
			progressBar.setProgress(progress);
		}
	}

	@Override
	protected void onPostExecute(Void unused) {
		super.onPostExecute(unused);

		Log.d("EditorTask", "OnPostExecute");
		logMessage("onPostExecute");

		if(result == Result.SUCCESS) {
			if(outputUri == null) {
				Log.w("EditorTask", "Output Uri is null, it will be created from File");
				outputUri = Uri.fromFile(outputFile);
			}

			onPrepareOutput();

			ProcessListener listener = this.listener;
			if(listener != null) {
				listener.onCompleted(outputUri, storedInternally, thumbnailFile, getResultData());
			}

			if (!isCancelRequested()) {
				if (mixError != null) {
					logger.sendReport(mixError);
				}
			}
		}
		else {
			ProcessListener listener = this.listener;
			if(listener != null) {
				listener.onFailed(getErrorData());
			}

			if (!isCancelRequested()) { //do not send reports on cancel
				// True when this run counted an exit code 9 and the stored total is exactly 1; the
				// first kill on a device is not reported, later ones are.
				boolean firstExitCode9 = exitCode9Handled && getExitCode9Occurrences() == 1;
				if (shouldReportErrors() && !noSpace && !firstExitCode9) {
					logger.sendReport(fatalError);
				}
			}
		}

		// The cancel flag is a static shared by all FFmpeg work, so it is cleared here to let the
		// next task run.
		FFmpegManager.cancelRequested = false;
	}

	protected String stackTraceToString(Throwable t) {
		final StringWriter result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		t.printStackTrace(printWriter);
		return result.toString();
	}

	@Override
	protected Void doInBackground(Void... unused) {
		logMessage("doInBackground started");
		long startTime = System.nanoTime();
		
		// Initialize resource monitoring
		resourceMonitor = new ResourceMonitor(activity.getApplicationContext(),  findAppPid(activity));
		resourceMonitor.start();
		
		try {
			logSpaceInfo();

			// Offsets are clamped into 0..1 with end never before start. Example: 2000 and 7000 ms
			// of a 10000 ms movie give 0.2 and 0.7, so movieSelectedPartDuration is 10 × 0.5 = 5
			// s.
			float startOffset = Math.max(0, Math.min(1f, (float)startTimeMs / (float)durationMs));
			float endOffset = Math.max(startOffset, Math.min(1f, (float)endTimeMs / (float)durationMs));

			logger.putCustomData(tagKey("startPerc"), startOffset);
			logger.putCustomData(tagKey("endPerc"), endOffset);

			float movieDuration = ((float)durationMs / 1000f);
			logger.putCustomData(tagKey("movieDuration"), movieDuration);

			float movieSelectedPartDuration = movieDuration * (endOffset - startOffset); // in seconds
			this.selectedPartDuration = movieSelectedPartDuration;
			logger.putCustomData(tagKey("selectedPartDuration"), selectedPartDuration);

			// Waits up to about 30 one-second polls for other processing to finish before starting
			// FFmpeg work.
			waitWhileBusy(30);

			FFmpegManager.FFmpegResult installResult = FFmpegManager.install(activity);
			logger.putCustomData(tagKey("installInfo"), installResult);			
			// Without FFmpeg nothing else can run: the result becomes FFMPEG_ERROR with an error
			// type chosen by device support, and the task returns early.
			if(installResult != FFmpegManager.FFmpegResult.SUCCESS){
				Log.e("install", installResult + "");
				
				result = Result.FFMPEG_ERROR;

				if(FFmpegManager.isSupported(activity)) {		
					recordError(new FFmpegInstallException());
				}
				else {
					recordError(new FFmpegNotAvailableException());
				}
				return null;
			}

			outputResolution = scaleToFit(inputResolution, hdOutput? HD_RESOLUTION : DEFAULT_RESOLUTION);
			logger.putCustomData(tagKey("sourceResolution"), "width=" + inputResolution.x + ", height=" + inputResolution.y + ", rotation=" + rotation);
			logger.putCustomData(tagKey("outputResolution"), "width=" + outputResolution.x + ", height=" + outputResolution.y);

			// First looks for an already converted extra movie; only when none exists is the
			// conversion counted in the progress weights and done later with progress.
			boolean checkExtraMovies = shouldConvertExtraMovie();
			File convertedExtra = null;
			if(checkExtraMovies) {
				convertedExtra = convertExtraMovie(outputResolution, rotation);
			}
			logger.putCustomData(tagKey("getConvertedExtraMovie"), convertedExtra);

			boolean willConvertExtraMovie = checkExtraMovies && convertedExtra == null;
			setProgressWeights(movieSelectedPartDuration, willConvertExtraMovie);

			processTransformation(movieDuration, startOffset, endOffset, movieSelectedPartDuration, outputResolution, rotation, convertedExtra);

			// Reads the field result, which processTransformation and the worker threads may have
			// changed.
			finishProcessing(result);
			publishProgress(progressMax, progressMax);

		} catch(Throwable ex) {
			logger.putCustomData(tagKey("doInBackgroundThrowable"), stackTraceToString(ex));

			result = Result.UNKNOWN_ERROR;
			Log.e("EditorTask", "Exception caught in method doInBackground", ex);
			recordError(ex);
		} finally {
			// Stop resource monitoring
			resourceMonitor.stop();
		}

		long endTime = System.nanoTime();
		Log.i("EditorTask", "processing time=" + (endTime - startTime) / 1000000 + " ms");
		// Removes the frames, parts and audio from the work directory after processing.
		cleanTempFiles(activity);

		logMessage("doInBackground ended");
		return null;
	}

	/**
	 * On success with a normally saved output, makes a thumbnail (falling back to the bundled
	 * default) and triggers a media scan. On failure, deletes the planned output file.
	 */
	protected void finishProcessing(Result result) {
		if(result == Result.SUCCESS) {
			if(!storedInternally) {
				Boolean thumbCreated = createThumb(outputUri, thumbnailFile);
				if(thumbCreated == null || !thumbCreated) {
					// Failsafe for thumbnail
					writeDefaultThumb(thumbnailFile);
				}
				FileHelper.scanMedia(activity, outputFile);
			}
		} else {
			outputFile.delete();
		}
	}

	/**
	 * Returns null when thumbnail creation threw, and the compress result otherwise; the caller
	 * treats both null and false as failure.
	 */
	protected Boolean createThumb(Uri inputMovie, File thumbFile) {
		try {
			return saveThumbnail(activity, inputMovie, thumbFile);
		} catch (Throwable e) {
			Log.d("EditorTask", "cannot create thumb for video: " + e);
			logger.putCustomData(tagKey("createThumb"), stackTraceToString(e));
			return null;
		}
	}

	public static Boolean saveThumbnail(Context context, File movieFile, File thumbFile) throws Throwable {
		return saveThumbnail(context, Uri.fromFile(movieFile), thumbFile);
	}

	/**
	 * Takes the retriever's default frame and writes it as a JPEG at quality 90, returning whether
	 * compression succeeded; the retriever and stream are released in all cases.
	 */
	public static Boolean saveThumbnail(Context context, Uri movieUri, File thumbFile) throws Throwable {
		FileOutputStream out = null;
		MediaMetadataRetriever retriever = null;
		try {
			out = new FileOutputStream(thumbFile);
			retriever = new MediaMetadataRetriever();
			retriever.setDataSource(context, movieUri);
			Bitmap frame = retriever.getFrameAtTime();
			if(!thumbFile.exists()) {
				thumbFile.createNewFile();
			}
			boolean compressed = frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
			frame.recycle();
			return compressed;
		} finally {
			if(retriever != null) {
				retriever.release();
			}
			if(out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@SuppressLint("ResourceType")
	protected boolean writeDefaultThumb(File file) {
		InputStream ins = null;
		OutputStream os = null;
		boolean result = false;

		try {
			int size = 10240;
			byte[] buffer = new byte[size];
			int bytesRead;
			ins = activity.getResources().openRawResource(AppResources.drawable.default_thumb);
			os = new FileOutputStream(file);
			while((bytesRead = ins.read(buffer)) > 0) {
				os.write(buffer, 0, bytesRead);
			}
			result = true;
		} catch (Exception e) {
			Log.e("EditorTask", "Exception while creating default thumb", e);
		} finally {						
			// If this fails resources probably could not be closed,
			// but we can't do much about this probably
			try {
				ins.close();
			} catch (Exception e) {
				;
			}
			try {
				os.close();
			} catch (Exception e) {
				;
			}
		}

		return result;
	}

	/**
	 * Polls once per second while processing is busy elsewhere. maxTime is the number of
	 * one-second waits allowed; interrupts are ignored.
	 */
	protected void waitWhileBusy(int maxTime) {
		while(ProcessingState.getInstance().isBusy(activity)) {
			if(maxTime-- <= 0) {
				return;
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				;
			}
		}
	}

	protected void logSpaceInfo() {
		logAvailableSpace();
	}

	/**
	 * Joins the workers in index order; an interrupt while joining one is logged and the next
	 * thread is joined anyway.
	 */
	protected void joinThreads() {
		for(int i=0;i<workerThreads.length;i++) {
			try {
				workerThreads[i].join();
			}
			catch(InterruptedException e) {
				Log.e("EditorTask", "Thread interrupted", e);
			}
		}			
	}

	/**
	 * Logs free space next to the output file, or a placeholder if that lookup throws.
	 */
	protected void logAvailableSpace() {
		String available;
		try {
			available = String.valueOf(DeviceInfo.getAvailableSpace(outputFile.getParentFile()));
		} catch(Throwable t) {
			available = "info not available";
		}
		logger.putCustomData(tagKey("spaceAvailableForOutput"), available);
	}

	/**
	 * Starts the extraction threads and, on this thread, extracts and mixes audio and converts the
	 * extra movie. It then joins the workers and retries single-threaded on failure. Finally it
	 * writes the part list and concatenates everything into the output.
	 */
	protected void processTransformation(
			float movieDuration,
			float movieStartPerc,
			float movieEndPerc,
			float movieSelectedPartDuration,
			Point destResolution,
			int destRotation,
			File convertedExtraMovie) {

		logger.putCustomData(tagKey("filter"), filter == null ? "null" : filter.name());

		// On API 26+ a zero selected duration is repaired step by step: use the full duration if
		// the range was untouched, else the millisecond difference. A zero movie duration comes
		// from the end time. If either is still zero, both are taken from an FFmpeg probe.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && movieSelectedPartDuration < 0.001f) {
			// Workaround for zero duration on API 26+
			if(movieStartPerc == 0f &&  movieEndPerc == 1f) { //if video start and end was not manually updated - use full video duration
				logger.putCustomData(tagKey("applyTransformation_durationBug0"), "Setting movieSelectedPartDuration from " + movieSelectedPartDuration + " to movieDuration=" + movieDuration);
				movieSelectedPartDuration = movieDuration;
			}

			if(movieSelectedPartDuration < 0.001f) { //if duration is still 0 - use manually set duration
				logger.putCustomData(tagKey("applyTransformation_durationBug1"), "movieDuration=" + movieDuration + 
						", startPerc=" + movieStartPerc + 
						", endPerc=" + movieEndPerc + 
						", movieSelectedPartDuration=" + movieSelectedPartDuration +
						", durationMs=" + this.durationMs + 
						", startTimeMs=" + this.startTimeMs + 
						", endTimeMs=" + this.endTimeMs);
				movieSelectedPartDuration = (this.endTimeMs - this.startTimeMs) / 1000f;
			}

			if(movieDuration < 0.001f) { //if duration is still 0 - compute it from the end time
				// Example: endTimeMs 6000 with endPerc 0.5 gives a 12 s movie.
				movieDuration = (this.endTimeMs / 1000f) / movieEndPerc;
			}

			if(movieSelectedPartDuration < 0.001f || movieDuration < 0.001f) {
				logger.putCustomData(tagKey("applyTransformation_durationBug2"), "movieSelectedPartDuration" + movieSelectedPartDuration + ", movieDuration=" + movieDuration);

				//if duration is still 0 - extract duration from FFmpeg probe
				FFmpegManager.ExecutionInfo info = FFmpegManager.getMediaInfo(activity, inputFile.getAbsolutePath());	
				logger.putCustomData(tagKey("applyTransformation_durationBug3"), info);

				if(info.getResult() == FFmpegManager.FFmpegResult.SUCCESS) {
					FFmpegManager.ProbeInfo result = (FFmpegManager.ProbeInfo) info.getData();
					if(result != null && result.videoInfo != null) {
						if(result.duration != null) {
							movieDuration = result.duration;
							// Example: a probed 12 s movie with range 0.25..0.75 gives a 6 s part.
							movieSelectedPartDuration = (movieEndPerc - movieStartPerc) * result.duration;
						}
					}							
				}
			}
		}

		// The extra movie's space is counted only if it still has to be converted.
		boolean checkExtraMovies = shouldConvertExtraMovie();
		if(checkExtraMovies) {
			threadsNum = calculateThreadCount(movieSelectedPartDuration, convertedExtraMovie == null);
		} else {
			threadsNum = calculateThreadCount(movieSelectedPartDuration, false);
		}

		// Kept before a possible fallback changes threadsNum to 1.
		initialThreadCount = threadsNum;

		logger.putCustomData(tagKey("threadsNum"), threadsNum);

		// Sized to threadsNum before startExtractionThreads fills each slot.
		workerThreads = new Thread[threadsNum];

		// Null when the watermark is disabled; otherwise a PNG in the work directory plus its
		// position.
		watermarkInfo = createWatermarkInfo(destResolution, rotation);

		// Worker threads run from here on while this thread does audio and extra-movie work in
		// parallel.
		startExtractionThreads(movieStartPerc, movieEndPerc, destResolution, movieDuration);

		long audioStartTime = System.nanoTime();
		// Audio starts at the range start in seconds, e.g. 0.2 × 10 = 2 s, and lasts the selected
		// part length.
		File audioFile = extractAudio(inputFile.getAbsolutePath(), movieStartPerc * movieDuration, movieSelectedPartDuration);
		// First mix pass with fromFile false: exceptions are not kept, and a null result leaves
		// room for the second pass below.
		File preparedAudio = mixAudio(audioFile, false);
		long audioEndTime = System.nanoTime();
		Log.e("time", "audioTime=" + (audioEndTime - audioStartTime) / 1000000);

		if(checkExtraMovies) {
			long extraMovieStartTime = System.nanoTime();
			if(convertedExtraMovie == null) { // Convert only if there is no converted movie yet
				convertedExtraMovie = convertExtraMovieWithProgress(destResolution, destRotation);
				logger.putCustomData(tagKey("convertExtraMovie"), convertedExtraMovie);

				extraMovieProgress = 1f;
				publishOverallProgress();
			}
			long extraMovieEndTime = System.nanoTime();
			Log.e("time", "extraMovieTime=" + (extraMovieEndTime - extraMovieStartTime) / 1000000);
		}

		// All parts must finish before result is trusted or the list file is written.
		joinThreads();

		// Retry in a single thread if the multithreaded processing has failed
		if(result != Result.SUCCESS && threadsNum > 1) {
			singleThread = true;
			threadsNum = 1;
			workerThreads = new Thread[threadsNum];
			batchCounts.clear();
			filterProgress.clear();
			frameDumpProgress.clear();
			this.storedInternally = false;
			initOutputFiles();
			this.noSpace = false;
			this.exitCode9Handled = false;
			this.fatalError = null;
			this.result = Result.SUCCESS;
			logger.putCustomData(tagKey("singleThreadFallback"), "true");
			Log.i("EditorTask", "singleThreadFallback");
			watermarkInfo = createWatermarkInfo(destResolution, rotation);
			startExtractionThreads(movieStartPerc, movieEndPerc, destResolution, movieDuration);
			joinThreads();
		}

		// Second attempt to prepare audio, failures are kept for the report
		if(result == Result.SUCCESS && preparedAudio == null && audioFile != null) {
			long secondReverseStart = System.nanoTime();
			preparedAudio = mixAudio(audioFile, true);
			long secondReverseEnd = System.nanoTime();
			Log.e("time", "secondReverseTime=" + (secondReverseEnd - secondReverseStart) / 1000000);
		}
		if(result == Result.SUCCESS) {
			// The converted extra movie is appended after the parts only when extra movies are in
			// use.
			File listFile = createVideosListFile(!checkExtraMovies ? null : convertedExtraMovie);

			if(listFile != null) {
				long concatStart = System.nanoTime();
				concatVideos(listFile, preparedAudio, destRotation);
				long concatEnd = System.nanoTime();
				Log.e("time", "concatTime=" + (concatEnd - concatStart) / 1000000);

				// Parts are deleted once concat has run; concat failures are already recorded in
				// result by runConcat.
				deleteRecursively(workDir);
				listFile.delete();
			}
		}
	}

	/**
	 * Sits in the work directory root, outside workDir.
	 */
	protected File getAudioFile() {
		return new File(StorageDirs.getWorkDir(activity), "audio.wav");
	}

	protected String getPartFilePath(int part, int batch) {
		File file = new File(workDir, String.format(Locale.US, PART_FILE_FORMAT, part, batch));
		return file.getAbsolutePath();
	}

	protected ResourceMonitor resourceMonitor;
	
	/**
	 * Returns the pid of the last running process whose name matches the package name, or -1 if
	 * none is found.
	 */
	public static int findAppPid(Context context) {
		int pid = -1;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
		if (list != null) {
			for (ActivityManager.RunningAppProcessInfo info : list) {
				if (info.processName.equalsIgnoreCase(context.getPackageName())) {
					pid = info.pid;
				}
			}
		}
		return pid;
	}
	
	/**
	 * Deletes children depth-first so each directory is empty when its own delete runs.
	 */
	protected static void deleteRecursively(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		file.delete();
	}

	/**
	 * Returns the probed duration in seconds, or null when probing fails or reports none.
	 */
	protected Float getMovieDuration(File file) {
		FFmpegManager.ExecutionInfo info = FFmpegManager.getMediaInfo(activity, file.getAbsolutePath());
		if(info.getResult() == FFmpegManager.FFmpegResult.SUCCESS) {
			FFmpegManager.ProbeInfo probeInfo = (FFmpegManager.ProbeInfo) info.getData();
			if(probeInfo != null && probeInfo.duration != null) {
				return probeInfo.duration;
			}
		}
		return null;
	}

	/**
	 * Logs storage state for reports, then picks the scoped-storage save path on API 29+ and the
	 * direct file path below it.
	 */
	protected boolean concatVideos(File listFile, File audioFile, int rotation) {

		logger.putCustomData(tagKey("concatOutputParentExists"), outputFile.getParentFile().exists());
		logger.putCustomData(tagKey("concatOutputParentCanWrite"), outputFile.getParentFile().canWrite());
		logger.putCustomData(tagKey("concatExternalStorageState"), Environment.getExternalStorageState());

		logPublicMoviesDirectory();

		if (Build.VERSION.SDK_INT >= 29) {
			return concatScopedStorage(listFile, audioFile, rotation);
		}
		return concatLegacy(listFile, audioFile, rotation);
	}

	/**
	 * Creates the public Movies directory if missing and logs whether it exists and is writable.
	 */
	private void logPublicMoviesDirectory() {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		if (dir != null) {
			dir.mkdirs();
			logger.putCustomData(tagKey("publicMoviesDirectoryExists"), dir.exists());
			logger.putCustomData(tagKey("publicMoviesDirectoryCanWrite"), dir.canWrite());
		}
	}

	/**
	 * Save path below API 29: tries direct write, then concatenating to a temp file
	 * and copying it to the output file, then to the public movies directory,
	 * finally keeps the temp file as internal output.
	 */
	protected boolean concatLegacy(File listFile, File audioFile, int rotation) {

		// The direct write is not treated as fatal (errorOnFailure false), so the fallback below
		// can still succeed.
		FFmpegManager.ExecutionInfo result = runConcat(listFile, audioFile, outputFile, rotation, "concatInfo", false);

		if(result.getResult() == FFmpegManager.FFmpegResult.SUCCESS) {
			outputUri = Uri.fromFile(outputFile);
			return true;
		} else {
			// The temp file is deleted right after creation so FFmpeg writes a fresh file at that
			// path.
			File temp = StorageDirs.createTempFile(activity, getFileExtension());
			temp.delete();
			FFmpegManager.ExecutionInfo internalResult = runConcat(listFile, audioFile, temp, rotation, "internalConcatInfo", true);

			if(internalResult.getResult() == FFmpegManager.FFmpegResult.SUCCESS) {
				boolean copied = false;
				try {
					copyFile(temp, outputFile);
					temp.delete();
					copied = true;
				} catch(IOException e) {
					Log.e("internalConcat", "Copying to gallery has failed", e);
					outputFile.delete();

					String timestamp = currentTimestamp();
					// The public-directory name uses the app's folder name as prefix, and the
					// thumbnail is renamed to match.
					String publicPrefix = ((VideoLibraryApp) activity.getApplication()).getFolderName() + "_";
					outputFile = new File(StorageDirs.getPublicMoviesDir(), publicPrefix + timestamp + getFileExtension());
					File tmpThumbsDir = StorageDirs.getThumbsDir(activity);
					thumbnailFile = tmpThumbsDir != null ? new File(tmpThumbsDir, publicPrefix + timestamp + ".jpg") : null;

					try {
						copyFile(temp, outputFile);
						temp.delete();
						copied = true;
					} catch(IOException e2) {
						Log.e("internalConcat", "Copying to public movies directory has failed", e2);
						outputFile.delete();
						// Last resort: keep the temp file as the output, readable by all so a file
						// Uri to it can be opened, and mark it stored internally.
						outputFile = temp;
						outputFile.setReadable(true, false);
						storedInternally = true;
					}
				}
				outputUri = Uri.fromFile(outputFile);
				return copied;
			} else {
				temp.delete();
				return false;
			}
		}
	}

	/**
	 * Save path for API 29+: concatenates to a temp file and saves it to the gallery,
	 * keeps the temp file as internal output if saving fails.
	 */
	protected boolean concatScopedStorage(File listFile, File audioFile, int rotation) {

		// The temp file is deleted right after creation so FFmpeg writes a fresh file at that
		// path.
		File temp = StorageDirs.createTempFile(activity, getFileExtension());
		temp.delete();
		FFmpegManager.ExecutionInfo internalResult = runConcat(listFile, audioFile, temp, rotation, "internalConcatInfo", true);

		if(internalResult.getResult() == FFmpegManager.FFmpegResult.SUCCESS) {
			Uri saved = null;
			try {
				// Saves under the planned output name with the MIME type from getMimeType; an
				// exception is logged and treated like a null Uri.
				saved = SaveInternalVideoTask.saveToGallery(activity, temp, outputFile.getName(), getMimeType());
			} catch(Exception e) {
				Log.e("concatScoped", "save exception", e);
			}

			if(saved != null) {
				temp.delete();
				// If no file path can be resolved, outputFile keeps the planned path while
				// outputUri points to the gallery entry.
				String savedPath = FileHelper.getPathFromUri(activity, saved);
				if(!TextUtils.isEmpty(savedPath)) {
					outputFile = new File(savedPath);
				}
				outputUri = saved;
				return true;
			}

			// Saving failed: the temp file becomes the output, readable by all and marked stored
			// internally, while the concat itself counts as done.
			outputFile.delete();
			outputFile = temp;
			outputFile.setReadable(true, false);
			outputUri = Uri.fromFile(outputFile);
			storedInternally = true;
			return false;
		}

		temp.delete();
		return false;
	}

	/**
	 * MIME type describing the output video.
	 */
	protected String getMimeType() {
		// Example: ".mp4" gives "video/mp4".
		String ext = getFileExtension();
		if(ext.startsWith(".")) {
			ext = ext.substring(1);
		}
		return "video/" + ext;
	}

	/**
	 * errorOnFailure decides whether a failed concat sets FFMPEG_ERROR, checks the log for a full
	 * disk and records a ConcatException.
	 */
	protected FFmpegManager.ExecutionInfo runConcat(File listFile, File audioFile, File outFile, int rotation, String tag, boolean errorOnFailure) {
		FFmpegManager.ExecutionInfo result = runConcatCommand(listFile, audioFile, outFile, rotation);

		Log.i(tag, "concatResult=" + result.getResult());
		logger.putCustomData(tagKey(tag), result);
		if(result.getResult() != FFmpegManager.FFmpegResult.SUCCESS) {
			Log.e(tag, "concat error, log=" + result.log);

			if(errorOnFailure) {
				this.result = Result.FFMPEG_ERROR;
				detectNoSpaceError(result.log);
				recordError(new ConcatException(result.exitCode));
			}
		}
		return result;
	}

	protected FFmpegManager.ExecutionInfo runConcatCommand(File listFile, File audioFile, File outFile, int rotation) {
		// Tells FFmpeg whether separate music was prepared.
		return FFmpegManager.concat(activity, listFile, audioFile, rotation, musicFile != null, outFile.getAbsolutePath(), null);
	}

	/**
	 * Copies src file to dst file.
	 * If the dst file does not exist, it is created
	 */
	protected void copyFile(File src, File dst) throws NoSpaceLeftException, IOException {
		FileInputStream inStream = null;
		FileOutputStream outStream = null;

		try {
			inStream = new FileInputStream(src);
			//Copy the bits from instream to outstream
			dst.getParentFile().mkdirs();
			outStream = new FileOutputStream(dst);
			FileChannel inchannel = inStream.getChannel();
			FileChannel outchannel = outStream.getChannel();

			long sizeIn = inchannel.size();

			long countCopied = inchannel.transferTo(0, sizeIn, outchannel);

			if(sizeIn != countCopied) {
				throw new NoSpaceLeftException("File not copied properly: input size is " + sizeIn + " bytes, while output size is " + countCopied + " bytes.");
			}
		} catch(IOException e) {
			// System sends simple IOException and recommends to check a message
			String ex = e.getMessage() != null? e.getMessage() : "";
			ex = ex.toLowerCase(Locale.US);

			if(ex.contains("no space left on device")) {
				throw new NoSpaceLeftException(e);
			}
			else {
				throw e;
			}
		} finally {
			try {
				inStream.close();
			} catch (Exception e) {

			}

			try {
				outStream.close();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Splits the range evenly. Example: 0.2..0.8 on 3 threads gives percDiff 0.2 and parts
	 * 0.2–0.4, 0.4–0.6 and 0.6–0.8. Any throwable in a worker sets UNKNOWN_ERROR and is recorded,
	 * with a stack trace logged under the part's key.
	 */
	protected void startExtractionThreads(final float movieStartPerc, final float movieEndPerc, final Point destResolution, final float movieDuration) {

		final float percDiff = (movieEndPerc - movieStartPerc) / threadsNum;
		for (int i = 0;i < threadsNum;i++) {
			final int metaPartNumber = i;
			final float partStartPerc = movieStartPerc + percDiff * i;
			workerThreads[i] = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						extractPart(metaPartNumber, partStartPerc, percDiff, movieStartPerc, movieEndPerc, destResolution, movieDuration);
					} catch (Throwable e) {
						Log.e("EditorTask", "Thread exception", e);
						logger.putCustomData(tagKey("extractionThread" + metaPartNumber), "Exception: " + stackTraceToString(e));
						result = Result.UNKNOWN_ERROR;
						recordError(e);
					}
				}
			});	
			workerThreads[i].setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

				@Override
				public void uncaughtException(Thread thread, Throwable ex) {
					Log.e("EditorTask", "Thread exception", ex);
					logger.putCustomData(tagKey("extractionThread" + metaPartNumber), "Exception: " + stackTraceToString(ex));
					result = Result.UNKNOWN_ERROR;
					recordError(ex);
				}
			});
			workerThreads[i].start();
		}
	}

	/**
	 * Writes a concat list repeating the same sample path numberOfFiles times; returns null if
	 * writing fails.
	 */
	protected File createMusicListFile(File destDir, File sampleFile, int numberOfFiles) {
		File result = new File(destDir, "musicList.txt");
		BufferedWriter out = null;
		try {		    
			out = new BufferedWriter(new FileWriter(result));

			for(int i = 0; i < numberOfFiles; ++i) {
				out.write(fileListLine(sampleFile.getAbsolutePath()));
			}
			out.flush();
		} catch (IOException e) {
			Log.e("EditorTask", "making music list file has failed", e);
			logger.putCustomData(tagKey("createPrepareMusicListFile"), stackTraceToString(e));
			return null;
		}
		finally {
			try {
				out.close();
			} catch (Exception e) {}
		}

		return result;
	}

	protected String fileListLine(String path) {
		// One line in FFmpeg concat-demuxer list syntax.
		return "file '" + path + "'\n";
	}

	/**
	 * Pulls frame batches from the dumper and encodes each into part file (part, batch).
	 * batchCounts is written only after every batch succeeded. The onPartFailure hook may absorb a
	 * failure; otherwise dumper errors set NOT_ENOUGH_MEMORY or FFMPEG_ERROR. Other runtime errors
	 * are rethrown to the thread wrapper, which then marks UNKNOWN_ERROR.
	 */
	protected void extractPart(final int metaPartNumber, float startPerc, float partPerc, float movieStartPerc, float movieEndPerc, Point destResolution, float movieDuration) {
		// The end is capped at 1 so float rounding in the split can't go past the movie end.
		BatchFrameDumper framesDump = createDumper(metaPartNumber, startPerc, Math.min(1f, startPerc + partPerc), movieDuration, destResolution);

		float allTimeToJoin = framesDump.getTotalDuration();
		logger.putCustomData(tagKey("allTimeToJoin" + metaPartNumber), allTimeToJoin);
		long startTime = System.nanoTime();
		try {
			int batch = 0;
			try {
				for(BatchFrameDumper.BatchInfo batchInfo = framesDump.nextBatch(); batchInfo != null; batchInfo = framesDump.nextBatch()) {
					logger.putCustomData(tagKey("batch" + metaPartNumber + "_" + batch), batchInfo.description);

					onBatchStart(batchInfo, metaPartNumber, batch, allTimeToJoin);
					onBatchReady(batchInfo);

					FFmpegManager.ExecutionInfo makeResult = makeVideoFromFrames(metaPartNumber, allTimeToJoin, getFrameListPath(batchInfo), getPartFilePath(metaPartNumber, batch));

					Log.e("time", "makeVideoTime=" + makeResult.time * 1000);
					Log.i("makeVideo", "makeVideoResult=" + makeResult.getResult());
					logger.putCustomData(tagKey("makeVideoFromFrames" + metaPartNumber + "_" + batch), makeResult);
					if(makeResult.getResult() != FFmpegManager.FFmpegResult.SUCCESS) {
						// We are wrapping error so we know what exitCode caused it, we need it to decide if we handle it.
						Log.e("makeVideo", "makeVideo error, log=" + makeResult.log);
						detectNoSpaceError(makeResult.log);
						// Rethrown so the RuntimeException branch below handles it and the exit
						// code travels with the error.
						throw new MakeVideoException(makeResult.exitCode);
					}

					batch++;
				}
				batchCounts.put(metaPartNumber, Integer.valueOf(batch));
			} catch(BatchFrameDumper.FFmpegException ex) {
				if(!onPartFailure(ex, metaPartNumber, startPerc, partPerc, movieStartPerc, movieEndPerc, destResolution, movieDuration)) {
					String name = ex.getClass().getName();
					Log.e("EditorTask", name + ", log=" + ex.executionInfo.log);
					logger.putCustomData(tagKey("extractionThread" + metaPartNumber), name + ", batchInfo: " + ex.executionInfo);
					handleFFmpegException(ex);
					// Check if exception was caused by not enough space
					if (ex instanceof BatchFrameDumper.NotEnoughSpaceException) {
						result = Result.NOT_ENOUGH_MEMORY;
						noSpace = true;
					}
					else {
						result = Result.FFMPEG_ERROR;
					}
				}
			} catch(RuntimeException ex) {
				if(!onPartFailure(ex, metaPartNumber, startPerc, partPerc, movieStartPerc, movieEndPerc, destResolution, movieDuration)) {
					result = Result.FFMPEG_ERROR;
					throw ex;
				}
			} 

		} finally {
			// Releases the dumper on both success and failure.
			framesDump.release();
		}

		long endTime = System.nanoTime();
		Log.e("time", "partVideos" + metaPartNumber + "Time=" + (endTime - startTime) / 1000000);
	}

	protected FFmpegManager.ExecutionInfo buildPartVideo(int metaPartNumber, float allTimeToJoin, float frameRate, String framesListPath, Point finalResolution) {
		throw new NotImplementedException();
	}

	protected void onBatchStart(BatchFrameDumper.BatchInfo batchInfo, int metaPartNumber, int batch, float allTimeToJoin) {
	}

	/**
	 * Returning true means a subclass handled the part's failure; the default false makes the
	 * failure count.
	 */
	protected boolean onPartFailure(Exception ex, int metaPartNumber, float startPerc, float partPerc, float movieStartPerc, float movieEndPerc, Point destResolution, float movieDuration) {
		return false;
	}

	protected void onBatchReady(BatchFrameDumper.BatchInfo batchInfo) {
	}

	/**
	 * Dumps frames for one part into its own frames_<part> folder in the work directory, at
	 * OUTPUT_FPS and scaled to the output size. Dump progress is stored per part as a fraction.
	 */
	protected BatchFrameDumper createDumper(final int metaPartNumber, float startPerc, float endPerc, float movieDuration, Point destResolution) {
		File outDir = new File(StorageDirs.getWorkDir(activity), "frames_" + metaPartNumber);
		outDir.mkdirs();

		BatchFrameDumper framesDump = new BatchFrameDumper(activity, inputFile, outDir, movieDuration);
		framesDump.setFrameRate(OUTPUT_FPS);
		framesDump.setRange(startPerc, endPerc);
		framesDump.setProgressListener(new BatchFrameDumper.ProgressListener() {
			@Override
			public void onProgress(float progress, float max) {
				frameDumpProgress.put(metaPartNumber, Float.valueOf(progress / max));
				publishOverallProgress();
			}
		});
		framesDump.setResolution(destResolution.x, destResolution.y);
		return framesDump;
	}

	protected float getFrameRate() {
		return DEFAULT_FPS;
	}

	protected String getFrameListPath(BatchFrameDumper.BatchInfo batchInfo) {
		return batchInfo.frameListPath;
	}

	protected FFmpegManager.ExecutionInfo makeVideoFromFrames(int metaPartNumber, float allTimeToJoin, String framesListPath, String outputPath) {
		return FFmpegManager.makeVideo(activity, framesListPath, 1, null, outputPath, getFrameRate(), getVideoBitrate(), filter, createFilterProgress(metaPartNumber, allTimeToJoin));
	}

	/**
	 * Each callback adds (time - totalBatchDuration) / allTimeToJoin to the part's stored filter
	 * progress. Example: with allTimeToJoin 4, a gap of 1 adds 0.25.
	 */
	protected FFmpegManager.ProgressHandler createFilterProgress(final int metaPartNumber, final float allTimeToJoin) {
		return FFmpegManager.createProgressHandler(new FFmpegManager.ProgressListener() {
			@Override
			public void onProgress(float time, float totalBatchDuration) {
				float curTime = time - totalBatchDuration;
				Float progressOld = filterProgress.get(metaPartNumber);
				float previousProgress = progressOld != null ? progressOld.floatValue() : 0f;
				filterProgress.put(metaPartNumber, previousProgress + (curTime / allTimeToJoin));
				publishOverallProgress();
			}
		});
	}

	/**
	 * Chosen by output pixel count: 1280x720 (921,600 pixels) is above 960x540 (518,400) and gets
	 * 4000; 960x540 or smaller gets 2500. estimateNeededSpace treats this value as kbit/s.
	 */
	protected int getVideoBitrate() {
		return outputResolution.x * outputResolution.y > DEFAULT_RESOLUTION.x * DEFAULT_RESOLUTION.y? 4000 : 2500;
	}

	/**
	 * On a write failure it sets UNKNOWN_ERROR and returns null, so processTransformation skips
	 * concat.
	 */
	protected File createVideosListFile(File convertedExtra) {
		File result = new File(workDir, "list.txt");

		BufferedWriter out = null;
		try {		    
			out = new BufferedWriter(new FileWriter(result));
			writeListEntries(out, convertedExtra);
			out.flush();
		} catch (IOException e) {
			Log.e("EditorTask", "making list file has failed", e);
			logger.putCustomData(tagKey("createVideosPartsListFile"), stackTraceToString(e));
			result = null;
			this.result = Result.UNKNOWN_ERROR;
		}
		finally {
			try {
				out.close();
			} catch (Exception e) {}
		}

		return result;
	}

	/**
	 * Lists parts in part then batch order, which follows the timeline, and the extra movie last.
	 * Every part below threadsNum must have a batchCounts entry.
	 */
	protected void writeListEntries(BufferedWriter out, File convertedExtra) throws IOException {
		for (int partNumber = 0;partNumber < threadsNum;partNumber++) {
			int batchCount = batchCounts.get(partNumber).intValue();
			for(int i = 0; i < batchCount; ++i) {
				out.write(fileListLine(getPartFilePath(partNumber, i)));
			}
		}

		if(convertedExtra != null) {
			out.write(fileListLine(convertedExtra.getAbsolutePath()));
		}
	}

	/**
	 * Returns null when audio is disabled or extraction fails; a failed extraction does not fail
	 * the run.
	 */
	protected File extractAudio(String sourceFilePath, float timeOffset, float length) {
		File result = null;
		if (audioEnabled) {
			result = getAudioFile();
			FFmpegManager.ExecutionInfo extractResult = runAudioExtraction(sourceFilePath, timeOffset, length, result);

			Log.i("extractAudio", "extractAudioResult=" + extractResult.getResult());
			logger.putCustomData(tagKey("extractAudio"), extractResult);

			if (extractResult.getResult() != FFmpegManager.FFmpegResult.SUCCESS) {
				Log.e("extractAudio", "extractAudioError, log=" + extractResult.log);
				result = null;
			} else {
				completeAudioProgress();
			}
		}
		return result;
	}

	protected FFmpegManager.ExecutionInfo runAudioExtraction(String sourceFilePath, float timeOffset, float length, File result) {
		return FFmpegManager.extractAudio(activity, sourceFilePath, timeOffset, length, result.getAbsolutePath(), SAMPLE_RATE, createAudioProgress(length));
	}

	/**
	 * Each handler keeps its own running total of elapsed time and reports it as a fraction of the
	 * requested length.
	 */
	protected FFmpegManager.ProgressHandler createAudioProgress(final float length) {
		return FFmpegManager.createProgressHandler(new FFmpegManager.ProgressListener() {
			private float audioElapsed = 0;
			@Override
			public void onProgress(float time, float totalBatchDuration) {
				audioElapsed = audioElapsed + time - totalBatchDuration;
				audioProgress = audioElapsed / length;
				publishOverallProgress();
			}
		});
	}

	/**
	 * Mixes audio to output audio file, if needed.
	 * Mixes either:
	 *  - audio from movie with sox
	 *  - audio from movie with music
	 *  - audio from movie with sox and music
	 * if nothing needs to be mixed, does nothing, so the output audio file may not exist later on.
	 * 
	 * Exceptions from mixAudio are sent in an error report at the end of video processing
	 * (only second mixAudio call), unless the processing is cancelled before that.
	 * 
	 * @param audioFile input audio file path
	 * @param fromFile if true, audio from audioFile is mixed, if false, only music is mixed
	 * @return output audio file, which may not exist at all
	 */
	protected File mixAudio(File audioFile, boolean fromFile) {
		try {
			if (!audioEnabled && musicSource == null) {
				return null;
			}
			// Music is prepared at most once per task, so the second mixAudio call reuses it.
			if (musicSource != null && musicFile == null) {
				musicFile = prepareMusicFile(musicSource, getPartDuration());
			}
			File applySoxResult = null;
			if (audioEnabled) {
				applySoxResult = applySox(audioFile);
				if (applySoxResult != null && !applySoxResult.exists()) {
					applySoxResult = null;
				}
				// With movie audio enabled, returns null when the call is not working from the
				// file and applySox produced no existing file.
				if (!(fromFile || applySoxResult != null)) {
					return null;
				}
			}

			if (applySoxResult == null && musicFile == null) {
				// nothing to mix, nice
				return null;
			}
			else if (applySoxResult != null && musicFile == null) {
				// no need to merge, return file from applySox
				return applySoxResult;
			}
			else if (applySoxResult == null && musicFile != null) {
				// no need to merge, if no audio from video, just return music
				// will be clipped on merging with video in concat
				return musicFile;
			}
			// both audio from video and music to mix
			File result = new File(StorageDirs.getWorkDir(activity), "mixedAudio.wav");
			FFmpegManager.ExecutionInfo mixResult = FFmpegManager.mixAudio(activity, applySoxResult, musicFile, result.getAbsolutePath(), null);
			Log.i("mixAudio", "mixAudio=" + mixResult.getResult() + ", time=" + mixResult.time * 1000);
			logger.putCustomData(tagKey("mixAudio"), mixResult);
			return mixResult.getResult() == FFmpegManager.FFmpegResult.SUCCESS ? result : null; 
		}
		catch (Exception e) {
			// Only the second call, made with fromFile true, keeps its exception for the report.
			if (fromFile) {
				mixError = e; //crash later
			}
			return null;
		}
	}

	/**
	 * Extracts the first partDuration seconds of music. If that fails and the source is at most 20
	 * MiB, it retries from a copy in the work directory, rethrowing the original error if the
	 * retry fails too. The result is then looped by prepareMusic.
	 */
	protected File prepareMusicFile(File src, float partDuration) {
		if (src == null) {
			return null;
		}
		File extractedMusic = null;
		try {
			extractedMusic = extractMusic(src, partDuration, "extractMusic");
		}
		catch (AudioException e) {
			if (src.length() > 20*1024*1024) {
				//do not attempt copying file if > 20MB
				throw e;
			}
			File srcCopy = new File(StorageDirs.getWorkDir(activity), "copiedMusicFile.mp4");
			try {
				copyFile(src, srcCopy);
				extractedMusic = extractMusic(srcCopy, partDuration, "extractMusicCopied");
			}
			catch (Exception e1) {
				throw e; //throw original exception
			}
			finally {
				srcCopy.delete();
			}
		}
		if (extractedMusic == null) {
			return null;
		}
		File prepared = prepareMusic(extractedMusic, partDuration);  
		if (prepared != extractedMusic) {
			extractedMusic.delete();
		}
		return prepared;
	}

	/**
	 * The progress callback stores the last reached time, which prepareMusic later treats as the
	 * music's length.
	 */
	protected File extractMusic(File src, float partDuration, String logHeader) {
		File dst = new File(StorageDirs.getWorkDir(activity), "extractedMusic.wav");
		FFmpegManager.ExecutionInfo extractResult = FFmpegManager.extractAudio(activity, src.getAbsolutePath(), 0, partDuration, dst.getAbsolutePath(), SAMPLE_RATE, FFmpegManager.createProgressHandler(new FFmpegManager.ProgressListener() {
			@Override
			public void onProgress(float time, float totalBatchDuration) {
				extractedMusicDuration = time;
			}
		}));			
		Log.i(logHeader, "extractMusicResult=" + extractResult.getResult() + ", time=" + extractResult.time * 1000);
		logger.putCustomData(tagKey(logHeader), extractResult);
		if (extractResult.getResult() != FFmpegManager.FFmpegResult.SUCCESS) {
			Log.e(logHeader, "extractMusicError, log=" + extractResult.log);
			throw new AudioException("Music extraction failed with exitCode=" + extractResult.exitCode);
		}
		return dst;
	}

	/**
	 * Music shorter than 0.1 s gives null, meaning no music. Music within 0.1 s of the part length
	 * is used as is. Otherwise copies are concatenated: a 25 s part with 10 s of music needs
	 * ceil(2.5) = 3 copies, giving 30 s that concat later clips.
	 */
	protected File prepareMusic(File src, float partDuration) {
		if (extractedMusicDuration < 0.1f) {
			return null;
		}
		else if (partDuration - extractedMusicDuration < 0.1f) {
			return src;
		}
		int numberOfCopies = (int)Math.ceil(partDuration / extractedMusicDuration);
		File workDir = StorageDirs.getWorkDir(activity);
		File sampleListFile = createMusicListFile(workDir, src, numberOfCopies);
		if (sampleListFile == null) {
			throw new AudioException("Create music list file failed");
		}
		File result = new File(StorageDirs.getWorkDir(activity), "preparedMusic.wav");
		FFmpegManager.ExecutionInfo prepareMusicResult = FFmpegManager.concatAudio(activity, sampleListFile, result.getAbsolutePath(), null);
		Log.i("test", "prepareExtractedMusic log=" + prepareMusicResult.log);
		Log.i("prepareExtractedMusic", "result=" + prepareMusicResult.getResult() + ", time=" + prepareMusicResult.time * 1000);
		logger.putCustomData(tagKey("prepareExtractedMusic"), prepareMusicResult);
		sampleListFile.delete();
		if(prepareMusicResult.getResult() != FFmpegManager.FFmpegResult.SUCCESS) {
			throw new AudioException("Music concat failed with exitCode=" + prepareMusicResult.exitCode);
		}
		return result;
	}

	/**
	 * Hook that returns the input unchanged by default; subclasses may return a processed file.
	 */
	protected File applySox(File audioFile) throws SoxException, AudioException {
		return audioFile;
	}

	protected float getPartDuration() {
		return selectedPartDuration;
	}

	/**
	 * Watermark area is 3% of the frame area, with a margin of 3% of the shorter side.
	 */
	protected FFmpegManager.WatermarkInfo createWatermarkInfo(Point destResolution, int destRotation) {
		return renderWatermark(destResolution, destRotation, 0.03f, new PointF(0.03f, 0.03f));
	}

	/**
	 * Places the watermark at the bottom-right of the displayed frame, then converts its rectangle
	 * and bitmap back to unrotated video coordinates. Example, unrotated 960x540: margin min(28.8,
	 * 16.2) = 16, corner (944, 524). The target area is 540 × 28.8 = 15552, so a 200x100 bitmap
	 * scales by sqrt(0.7776) ≈ 0.882 to 176x88, placed from (768, 436).
	 */
	protected FFmpegManager.WatermarkInfo renderWatermark(Point destResolution, int rotation, float scale, PointF position) {
		if (!watermarkEnabled) {
			return null;
		}
		Bitmap wmBitmap = BitmapFactory.decodeResource(activity.getResources(), AppResources.drawable.watermark);
		Bitmap result;
		Matrix m = null;
		if (wmBitmap != null) {
			// Normalizes any angle into 0..359, e.g. -90 becomes 270.
			rotation = (rotation % 360 + 360) % 360;
			RectF rect = new RectF(0,0,destResolution.x,destResolution.y);
			if (rotation != 0) {
				m = new Matrix();
				m.postRotate(rotation, rect.width()/2f, rect.height()/2f);
				m.mapRect(rect);
			}
			int margin = (int) Math.min(position.x*rect.width(), position.y*rect.height());
			int x = (int)rect.right - margin;
			int y = (int)rect.bottom - margin;

			float toPixels = rect.height()*(rect.width()*scale);
			double ratio = Math.sqrt(toPixels/(wmBitmap.getWidth()*wmBitmap.getHeight()));
			result = Bitmap.createScaledBitmap(wmBitmap, (int)(wmBitmap.getWidth()*ratio), (int)(wmBitmap.getHeight()*ratio), true);
			if (result == null) {
				return null;
			}
			// Create actual rect in final video position
			RectF wmRect = new RectF(x - result.getWidth(), y - result.getHeight(), x, y);
			if (m != null) {
				Matrix mInv = new Matrix();
				m.invert(mInv);
				// transform of wmRect to final video position
				mInv.mapRect(wmRect);
			}
			// Rotate result to apply it in rotation 0
			if (rotation != 0) {
				m.reset();
				// rotate result bitmap to 0 deg
				m.postRotate(360 - rotation, result.getWidth()/2, result.getHeight()/2);
				result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), m, true);
				if (result == null) {
					return null;
				}
			}
			File wmFile = new File(StorageDirs.getWorkDir(activity), "watermark.png");

			FileOutputStream fOut = null;
			try {
				fOut = new FileOutputStream(wmFile);
				result.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			}
			catch (IOException e) {
				return null;				
			}
			finally {
				if (fOut != null) {
					try {
						fOut.close();
					} catch (Exception e) {
					}
				}
			}
			return new FFmpegManager.WatermarkInfo(wmFile.getAbsolutePath(), (int)wmRect.left, (int)wmRect.top);
		}
		return null;
	}

	/**
	 * Subclasses can return false to stop failure reports entirely.
	 */
	protected boolean shouldReportErrors() {
		return true;
	}

	/**
	 * Hook; the default false disables all extra-movie handling.
	 */
	protected boolean shouldConvertExtraMovie() {
		return false;
	}

	protected File convertExtraMovie(Point destResolution, int destRotation) {
		return ExtraMovieConverter.getConvertedMovie(activity, destResolution, destRotation);
	}

	protected File convertExtraMovieWithProgress(Point destResolution, int destRotation) {
		return ExtraMovieConverter.convert(activity, destResolution, destRotation, getFrameRate(), getVideoBitrate(), new ExtraMovieConverter.ProgressListener() {

			@Override
			public void onProgress(float progress) {
				extraMovieProgress = progress;
				publishOverallProgress();
			}
		});		
	}

	protected void onPrepareOutput() {

	}

	/**
	 * Scales source size down keeping aspect ratio to fit destSize if needed.
	 * If source fits to the destSize it is returned as it is.
	 * @param source Size to scale
	 * @param destSize Size to fit
	 * @return scaled size
	 */
	protected Point scaleToFit(Point source, Point destSize) {
		Point result = new Point(source);

		float ratioX = (float)Math.max(destSize.x, destSize.y) / (float)Math.max(source.x, source.y);
		float ratioY = (float)Math.min(destSize.x, destSize.y) / (float)Math.min(source.x, source.y);
		float ratio = Math.min(ratioX, ratioY);

		if(ratio < 1f) {
			result.set((int)(source.x * ratio), (int)(source.y * ratio));
		}

		return result;
	}

	protected String getFileExtension() {
		return ".mp4";
	}

	/**
	 * Counts an exit code 9 at most once per run, under exitCodeLock because several workers may
	 * report it.
	 */
	protected void handleExitCode9(FFmpegManager.ExecutionInfo result) {
		if(result.exitCode == FFMPEG_KILLED_EXIT_CODE) {
			synchronized(exitCodeLock) {
				if(!exitCode9Handled) {
					exitCode9Handled = true;
					recordExitCode9Occurrence();
				}
			}
		}
	}

	protected int getExitCode9Occurrences() {
		return getPreferences().getInt(EXIT_CODE_9_COUNT_KEY, 0);
	}

	/**
	 * Reads the stored count, adds one and commits synchronously, returning whether the write
	 * succeeded.
	 */
	protected boolean recordExitCode9Occurrence() {
		int count = getExitCode9Occurrences();
		return getPreferences().edit().putInt(EXIT_CODE_9_COUNT_KEY, count + 1).commit();
	}

	protected SharedPreferences getPreferences() {
		return activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	protected Object getResultData() {
		return null;
	}

	protected Object getErrorData() {
		return null;
	}

	/**
	 * Case-sensitive search of the FFmpeg log; a hit suppresses the error report.
	 */
	protected void detectNoSpaceError(String errorLog) {
		if(errorLog != null && errorLog.contains("No space left on device")) {
			noSpace = true;
		}
	}

	/**
	 * After the single-thread fallback, keys get a prefix so data from the retry doesn't overwrite
	 * data from the first attempt.
	 */
	protected String tagKey(String metadata) {
		return (singleThread ? "singleThread_" : "") + metadata;
	}

}
