/*
 * Turns a selected range of a video into a loop. startExtractionThreads maps the LoopType's
 * fractional parts, plus an optional lead-in, onto absolute source times and queues them in
 * pendingJobs. Extraction threads drain that queue in extractPart, encoding each part at its speed
 * and reversing the backward ones. Each finished part is re-queued in processedJobs with an audio
 * range corrected by half the measured length mismatch. applySox polls that queue until every
 * extraction thread has flagged itself done, cutting, retiming and reversing the matching audio,
 * then joins the parts in videoPart order and converts them in parallel slices, while
 * publishOverallProgress combines every stage through fixed weights.
 */
package com.mobile.bizo.loop;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobile.bizo.common.FileHelper;
import com.mobile.bizo.videolibrary.CpuInfo;
import com.mobile.bizo.videolibrary.EditorTask;
import com.mobile.bizo.videolibrary.FFmpegManager;
import com.mobile.bizo.videolibrary.StorageDirs;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Editor task that cuts the video into the parts described by a {@link LoopType},
 * reverses the backward parts and processes the matching audio parts alongside.
 */
public class LoopEditorTask extends EditorTask {
    /**
     * Progress counters are kept in millionths so fractional progress can accumulate in an
     * AtomicLong; 1,000,000 equals one whole stage.
     */
    protected static final long MICROS_PER_SECOND = 1000 * 1000L;
    /**
     * Seconds of source video taken from just before the loop start and played once ahead of it;
     * zero or less means no lead-in part.
     */
    protected float leadInDuration;
    /**
     * Expected output length in seconds, summed in startExtractionThreads as each part's source
     * length divided by its speed; it is the divisor for part progress and the base of
     * getPartDuration.
     */
    protected float loopDuration;
    /**
     * Parts still to encode: filled once per run in startExtractionThreads and drained by every
     * extraction thread through poll, so each part is taken by exactly one thread.
     */
    protected BlockingQueue<LoopJob> pendingJobs = new LinkedBlockingQueue<LoopJob>();
    /**
     * One flag per extraction thread, set true by extractPart only after its loop has emptied the
     * queue without throwing; applySox treats the video side as finished only when all flags are
     * true.
     */
    protected List<Boolean> threadDone = Collections.synchronizedList(new ArrayList<Boolean>());
    /**
     * Encoded parts handed from extractPart to applySox, each carrying the corrected audio range
     * to cut for that part.
     */
    protected BlockingQueue<LoopJob> processedJobs = new LinkedBlockingQueue<LoopJob>();
    // sum of the real durations of the encoded video parts
    protected float processedDuration;
    protected int partCount = 1;
    /**
     * Number of audio conversion slices chosen in convertAudioInParallel; it is also passed with
     * partProgress to averageProgress when merge progress is published.
     */
    protected int threadCount = 1;
    /**
     * Both count finished work in millionths of a stage: video encode and reverse passes add to
     * convertedMicros, audio cut and reverse passes add to reversedMicros.
     */
    protected AtomicLong convertedMicros = new AtomicLong();
    protected AtomicLong reversedMicros = new AtomicLong();
    /**
     * Stage weights set in setProgressWeights; with finishWeight they sum to 1.0, so fully
     * completed stages publish 1000 of 1000.
     */
    protected float convertWeight;
    protected float reverseWeight;
    private float mergeWeight;
    /**
     * Keyed by audio conversion slice index, the fraction of that slice's duration converted so
     * far.
     */
    private Map<Integer, Float> partProgress = Collections.synchronizedMap(new HashMap<Integer, Float>());
    protected LoopType loopType;

    public LoopEditorTask(Activity activity, File inputFile, int startTimeMs, int endTimeMs, int durationMs, Point inputResolution, int rotation, LoopType loopType, float leadInDuration,
                          FFmpegManager.Filter filter, boolean audioEnabled, File musicFile, boolean hdOutput) {
        super(activity, inputFile, startTimeMs, endTimeMs, durationMs, inputResolution, rotation, hdOutput, filter, audioEnabled, musicFile);
        this.loopType = loopType;
        this.leadInDuration = leadInDuration;
    }

    @Override
    protected long estimateNeededSpace(float totalDuration, boolean convertExtraMovie) {
        // Arithmetic only: duration 10, bitrate 800 gives 10*5*1000*1024/8 = 6,400,000; an extra
        // movie adds 2,097,152 (2*1024*1024); the total is then scaled by 2.2.
        long neededBytes = (long) (totalDuration * 5 * (getVideoBitrate() + 200) * 1024f / 8);
        if (convertExtraMovie) {
            neededBytes += 2097152L;
        }

        return (long) (neededBytes * 2.2f);
    }

    @Override
    protected float getPartDuration() {
        return loopDuration * 1.2f;
    }

    @Override
    protected void publishOverallProgress() {
        float sum = 0;
        sum += convertedMicros.get() * 1.0f / MICROS_PER_SECOND * convertWeight;
        sum += reversedMicros.get() * 1.0f / MICROS_PER_SECOND * reverseWeight;
        sum += mergeWeight * averageProgress(partProgress, threadCount);
        sum += finishProgress * finishWeight;

        Integer progressInt = (int) (sum * 1000);
        publishProgress(progressInt, 1000);
    }

    @Override
    protected int calculateThreadCount(float processingDuration, boolean convertExtraMovie) {
        // Ranges under 3 seconds are processed on one thread.
        if (processingDuration < 3) {
            return 1;
        } else {
            return super.calculateThreadCount(processingDuration, convertExtraMovie);
        }
    }

    /**
     * Each callback adds the step from prevTime to time as a share of totalDuration, capped at one
     * whole stage per step: with totalDuration 20, a step from 4 to 5 adds 50,000 micros.
     */
    protected FFmpegManager.ProgressListener makeConvertListener(final float totalDuration) {
        return FFmpegManager.createProgressListener(new FFmpegManager.ProgressCallback() {
            @Override
            public void onProgress(float time, float prevTime) {
                convertedMicros.addAndGet((long) (MICROS_PER_SECOND * Math.min(1, (time - prevTime) / totalDuration)));
                publishOverallProgress();
            }
        });
    }

    @Override
    protected void startExtractionThreads(float startFraction, float endFraction, Point targetSize, float mediaLength) {
        // Fractions of the media length become seconds: with mediaLength 10, startFraction 0.2 and
        // endFraction 0.6, the loop starts at 2 s and is 4 s long.
        float loopStart = startFraction * mediaLength;
        float loopLength = endFraction * mediaLength - loopStart;
        // Clearing the queue and the sum makes a repeated call start from scratch rather than
        // append to a previous run.
        pendingJobs.clear();
        loopDuration = 0;

        int jobIndex = 0;
        if (leadInDuration > 0) {
            // lead-in part played before the loop itself
            float leadInStart = Math.max(0, loopStart - leadInDuration);
            LoopJob job = new LoopJob(0, leadInStart, loopStart);
            pendingJobs.offer(job);
            loopDuration += loopStart - leadInStart;
            // The lead-in takes videoPart 0, so the loop's own part indices are shifted by one and
            // the audio concatenation order still follows playback order.
            jobIndex = 1;
        }

        for (LoopJob job : loopType.loopJobs) {
            // Job times are fractions of the loop, and an endTime below startTime marks a backward
            // part: a job from 1.0 to 0.0 at speed 2 on the range above becomes 6 s to 2 s and
            // adds 4 / 2 = 2 s to loopDuration.
            float videoPartStart = loopStart + job.startTime * loopLength;
            float videoPartEnd = loopStart + job.endTime * loopLength;

            LoopJob e = new LoopJob(job.videoPart + jobIndex, videoPartStart, videoPartEnd, job.speed);

            pendingJobs.offer(e);
            loopDuration += Math.abs(videoPartEnd - videoPartStart) / job.speed;
        }

        // Every thread starts not done with no batches, and batchCounts for thread 0 is then set
        // to the total number of parts.
        threadDone.clear();
        for (int ti = 0; ti < threadsNum; ti++) {
            threadDone.add(false);
            batchCounts.put(ti, 0);
        }

        batchCounts.put(0, pendingJobs.size());
        partCount = pendingJobs.size();

        super.startExtractionThreads(startFraction, endFraction, targetSize, mediaLength);
    }

    protected FFmpegManager.ProgressListener makeReverseListener(final float totalDuration) {
        return FFmpegManager.createProgressListener(new FFmpegManager.ProgressCallback() {
            @Override
            public void onProgress(float time, float prevTime) {
                reversedMicros.addAndGet((long) (MICROS_PER_SECOND * Math.min(1, (time - prevTime) / totalDuration)));
                publishOverallProgress();
            }
        });
    }

    /**
     * Returns null if any slice fails; otherwise the slices are joined in index order, deleted,
     * and the join result, null if it failed, is returned.
     */
    protected File convertAudioInParallel(File audioFile, float processingDuration) {
        int coreCount = CpuInfo.getCoreCount();
        // The core count, or 2 if it reads as zero or less, is reduced to 1 for durations of 2 s
        // or less and capped at 3: eight cores and 10 s give three slices of about 3.33 s each.
        threadCount = coreCount <= 0 ? 2 : coreCount;
        threadCount = Math.min(3, (processingDuration > 2 ? threadCount : 1));

        // each thread converts its own time slice of the input
        final Thread[] threads = new Thread[threadCount];
        final File[] parts = new File[threadCount];
        final FFmpegManager.CommandResult[] results = new FFmpegManager.CommandResult[threadCount];
        float duration = processingDuration / threadCount;

        for (int i = 0; i < threadCount; i++) {
            final int partInd = i;
            float startSec = i * duration;
            File resultDir = StorageDirs.getWorkDir(activity);

            String partName = "convertedAudio_" + i + ".mp4";
            parts[i] = new File(resultDir, partName);

            final float partDuration = duration;
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    FFmpegManager.CommandResult result = FFmpegManager.convertAudioPart(activity, audioFile.getAbsolutePath(), startSec, partDuration, parts[partInd].getAbsolutePath(), FFmpegManager.createProgressListener(new FFmpegManager.ProgressCallback() {
                        @Override
                        public void onProgress(float time, float prevTime) {
                            // Slice progress is a fraction of that slice's duration, merged across
                            // slices by publishOverallProgress.
                            partProgress.put(partInd, time / partDuration);
                            publishOverallProgress();
                        }
                    }));

                    results[partInd] = result;
                    Log.i("convertWavParallel", "partInd=" + partInd + ", result=" + result.getResult());
                    // A failed slice's file is removed here; the result check after joining then
                    // makes the whole conversion return null.
                    if (result.getResult() != FFmpegManager.FFmpegResult.SUCCESS) {
                        parts[partInd].delete();
                    }
                }
            };
            Thread t = new Thread(r);
            threads[i] = t;
            t.start();
        }

        // Every slice must finish before the results are checked and the files concatenated.
        for (Thread t : threads) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Log.e("SlowMotionEditorTask", "Audio convert thread interrupted", e);
            }
        }

        for (FFmpegManager.CommandResult r : results) {
            if (r.getResult() != FFmpegManager.FFmpegResult.SUCCESS) {
                return null;
            }
        }

        // make files list and final result
        File concatOutput = concatConvertedParts(parts);

        // Slice files are deleted whether or not the concatenation succeeded.
        for (File part : parts) {
            part.delete();
        }
        return concatOutput;
    }

    @Override
    protected void extractPart(int threadIndex, float startPerc, float partPerc, float movieStartPerc, float movieEndPerc, Point targetSize, float movieDuration) {
        LoopJob job;
        while ((job = pendingJobs.poll()) != null) {
            boolean noAutoRotate = FFmpegManager.needsNoAutoRotate(activity);
            String partFilename = getPartFilePath(0, job.videoPart);

            // Backward parts have startTime above endTime, so the cut is always taken forwards
            // from the earlier time and reversed afterwards.
            float partStart = Math.min(job.startTime, job.endTime);
            float durationPart = Math.max(job.startTime, job.endTime) - partStart;

            // Reversed parts run two passes that report to the same counter, so their progress is
            // measured against twice the loop length.
            FFmpegManager.CommandResult result = LoopFFmpegCommands.encodeVideoPart(activity, inputFile, partStart, durationPart, partFilename, getFrameRate(),
                    getVideoBitrate(), targetSize, noAutoRotate, filter, job.speed, 1, makeConvertListener(loopDuration * (job.isReversed() ? 2 : 1)));


            if (result.getResult() == FFmpegManager.FFmpegResult.SUCCESS) {
                if (job.isReversed()) {
                    File inputFile = new File(partFilename);
                    // The forward encode is moved aside so the reversed result can be written
                    // under the part's expected file name.
                    File tempFile = new File(inputFile.getParentFile(), "temp_" + inputFile.getName());
                    inputFile.renameTo(tempFile);

                    result = LoopFFmpegCommands.reverseVideo(activity, tempFile, inputFile.getAbsolutePath(),
                            getFrameRate(), getVideoBitrate(), noAutoRotate, 1, makeConvertListener(loopDuration * (job.isReversed() ? 2 : 1)));
                    if (result.getResult() != FFmpegManager.FFmpegResult.SUCCESS) {
                        if (!isCancelRequested()) {
                            Log.e("makeVideo", "makeVideo reverse error, log=" + result.log);
                        }
                        this.result = Result.FFMPEG_ERROR;
                        detectNoSpaceError(result.log);
                        handleExitCode9(result);
                        throw new MakeVideoException(result.exitCode);
                    }
                }
            } else {
                if (!isCancelRequested()) {
                    Log.e("makeVideo", "makeVideo error, log=" + result.log);
                }
                this.result = Result.FFMPEG_ERROR;
                detectNoSpaceError(result.log);
                handleExitCode9(result);
                throw new MakeVideoException(result.exitCode);
            }

            // If probing fails or gives no duration, the requested source length stands and no
            // correction is made.
            float expectedActualTimeDiff = 0;
            float actualDuration = durationPart;
            FFmpegManager.CommandResult probeResult = FFmpegManager.getMediaInfo(this.activity, partFilename);

            if (probeResult.getResult() == FFmpegManager.FFmpegResult.SUCCESS) {
                FFmpegManager.MediaInfo mediaInfo = (FFmpegManager.MediaInfo) probeResult.getData();
                if (mediaInfo != null && mediaInfo.duration != null) {
                    actualDuration = mediaInfo.duration;
                    // the part's output length in source time, as the audio range is cut before its speed is applied
                    expectedActualTimeDiff = actualDuration * job.speed - durationPart;
                }
            }
            // Several extraction threads add to this sum, hence the lock; it later sizes the audio
            // conversion slices and the final concat progress.
            synchronized (this) {
                processedDuration += actualDuration;
            }

            // A backward range runs from high to low, so the sign flips to widen or narrow it in
            // the same way as a forward one.
            if (job.isReversed()) {
                expectedActualTimeDiff *= -1;
            }

            // spread the difference between the start and the end of the audio part
            expectedActualTimeDiff /= 2f;

            // A 4 s forward part [2, 6] at speed 2 that probes at 2.1 s gives 2.1 × 2 − 4 = 0.2,
            // halved to 0.1, so the audio is cut from 1.9 to 6.1; the same part backwards, [6, 2],
            // becomes [6.1, 1.9]. The start is clamped at zero.
            LoopJob loopJob = new LoopJob(job.videoPart, Math.max(0, job.startTime - expectedActualTimeDiff), job.endTime + expectedActualTimeDiff, job.speed);
            processedJobs.offer(loopJob);
        }
        // Reached only if every part this thread polled succeeded; applySox waits for all of these
        // flags.
        threadDone.set(threadIndex, true);
    }

    @Override
    protected File extractAudio(String sourceFilePath, float timeOffset, float length) {
        return getAudioFile();
    }

    @Override
    protected File applySox(final File audioFile) throws SoxException, AudioException {

        final File tempDir = new File(StorageDirs.getWorkDir(activity), "processedAudios");
        // Leftover part files from an earlier run are removed so only this run's parts are in the
        // folder.
        FileHelper.deleteFileWithContent(tempDir);
        tempDir.mkdirs();
        //wait until all processed audio parts are made
        boolean processingFinished = false;
        LoopJob loopJob;
        /**
         * Key - videoPart index
         */
        Map<Integer, String> partsToConcat = new HashMap<>();
        while (!processingFinished) {
            loopJob = null;
            try {
                // The 500 ms timeout lets the loop re-check the video result, cancellation and the
                // done flags even when no part arrives.
                loopJob = processedJobs.poll(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                //continue
            }

            if (loopJob != null) {
                final File audioFileWithEffect = new File(tempDir, "audio_" + loopJob.videoPart + ".wav");
                float startTime = Math.min(loopJob.startTime, loopJob.endTime);
                float duration = Math.max(loopJob.startTime, loopJob.endTime) - startTime;
                FFmpegManager.CommandResult result = LoopFFmpegCommands.extractAudioPart(activity, this.inputFile, startTime, duration, audioFileWithEffect.getAbsolutePath(),
                        44100, loopJob.speed, makeReverseListener(loopDuration * (loopJob.isReversed() ? 2 : 1)));
                if (result.getResult() != FFmpegManager.FFmpegResult.SUCCESS) {
                    audioFileWithEffect.delete();
                    logger.putCustomData("AudioProcessJob", "job=" + loopJob + ", result=" + result);
                    mixError = new AudioException("audio convert job failed with exitCode=" + result.exitCode);
                    return null;
                } else {
                    if (loopJob.isReversed()) {
                        File tempFile = new File(audioFileWithEffect.getParentFile(), "temp_" + audioFileWithEffect.getName());
                        audioFileWithEffect.renameTo(tempFile);
                        result = LoopFFmpegCommands.reverseAudio(activity, tempFile, audioFileWithEffect.getAbsolutePath(),
                                44100, makeReverseListener(loopDuration * (loopJob.isReversed() ? 2 : 1)));

                        if (result.getResult() != FFmpegManager.FFmpegResult.SUCCESS) {
                            audioFileWithEffect.delete();
                            logger.putCustomData("AudioReverseJob", "job=" + loopJob + ", result=" + result);
                            mixError = new AudioException("audio reverse job failed with exitCode=" + result.exitCode);
                            return null;
                        }
                    }
                    partsToConcat.put(loopJob.videoPart, audioFileWithEffect.getAbsolutePath());
                }
            }

            //no need to continue check jobs if error or exception occurred in current audio convert job
            if (this.result != Result.SUCCESS) {
                logger.putCustomData("AudioConvertBreak", "video processing failed, aborting audio processing");
                break;
            }
            if (isCancelRequested()) {
                logger.putCustomData("AudioConvertBreak", "user cancelled, aborting audio processing");
                break;
            }
            // Only an empty poll ends the loop, and only once every thread is done; the list is
            // locked while iterated because its built-in synchronization covers single calls only.
            if (loopJob == null) {
                synchronized (threadDone) {
                    processingFinished = true;
                    for (Boolean done : threadDone) {
                        if (!done) {
                            processingFinished = false;
                        }
                    }
                }
            }
        }

        // Reached after a break for video failure or cancellation; this method sets no mixError in
        // that case.
        if (!processingFinished) {
            return null;
        }

        List<String> jobFiles = new ArrayList<>();
        // Parts are joined by videoPart index from 0 upwards: with indices 0, 1 and 3 present the
        // map size is 3, so index 2 is reported missing.
        for (int i = 0; i < partsToConcat.size(); i++) {
            String path = partsToConcat.get(i);
            if (path != null) {
                jobFiles.add(path);
            } else {
                mixError = new AudioException("Processed part " + i + " not found");
                return null;
            }
        }
        File concatOutputFile = concatProcessedParts(jobFiles);
        if (concatOutputFile == null) {
            mixError = new AudioException("Concatenation of processed wavs has failed");
            return null;
        }


        // The joined WAV is split over processedDuration, the summed probed lengths of the encoded
        // video parts, not over the planned loop length.
        File outAudioFile = convertAudioInParallel(concatOutputFile, processedDuration);
        if (outAudioFile == null) {
            concatOutputFile.delete();
            mixError = new AudioException("Conversion wav->aac has failed");
            return null;
        }

        return outAudioFile;
    }

    /**
     * Joins the ordered paths into concatProcessedAudio.wav in the work directory, listed in
     * processedAudioList.txt.
     */
    protected File concatProcessedParts(List<String> partPaths) {
        File[] filesOnly = new File[partPaths.size()];
        for (int i = 0; i < partPaths.size(); i++) {
            filesOnly[i] = new File(partPaths.get(i));
        }
        return concatAudioFiles(filesOnly, new File(StorageDirs.getWorkDir(activity), "concatProcessedAudio.wav"), "processedAudioList");
    }

    protected File concatConvertedParts(File[] filesOnly) {
        return concatAudioFiles(filesOnly, new File(StorageDirs.getWorkDir(activity), "concatConvertedAudio.mp4"), "convertedAudioList");
    }

    /**
     * Writes one list line per file, in the order given, to the named .txt in the work directory
     * and runs the audio concat on it. Returns null if the list cannot be written or the concat
     * fails, deleting the output file in the latter case.
     */
    protected File concatAudioFiles(File[] filesOnly, File outForAudio, String partListFileName) {
        FFmpegManager.CommandResult result;

        File concatListFile = new File(StorageDirs.getWorkDir(activity), partListFileName + ".txt");
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(concatListFile));

            for (File audioPartFile : filesOnly) {
                String linePartFile = fileListLine(audioPartFile.getAbsolutePath());
                writer.write(linePartFile);
            }
            writer.flush();

        } catch (IOException e) {
            Log.e("LoopEditorTask", "making audio parts list " + partListFileName + " has failed", e);
            return null;
        } finally {
            try {
                writer.close();
            } catch (Exception e) {
            }
        }

        result = FFmpegManager.concatAudio(activity, concatListFile, outForAudio.getAbsolutePath(), null);
        Log.i("concatAudioParts", partListFileName + " result=" + result.getResult());
        if (result.getResult() != FFmpegManager.FFmpegResult.SUCCESS) {
            Log.i("concatAudioParts", partListFileName + " error, log=" + result.log);
            logger.putCustomData("concatAudioParts_" + partListFileName, result);
            outForAudio.delete();
            return null;
        }
        return outForAudio;
    }

    @Override
    protected FFmpegManager.CommandResult runConcatCommand(File listPartsFile, File audioFile, File outFile, int rotation) {
        boolean hasMusic = musicFile != null;

        FFmpegManager.CommandResult result = FFmpegManager.concat(activity, listPartsFile, audioFile, rotation, hasMusic, outFile.getAbsolutePath(),
                FFmpegManager.createProgressListener(new FFmpegManager.ProgressCallback() {
                    @Override
                    public void onProgress(float time, float prevTime) {
                        finishProgress = time / Math.max(1, processedDuration);
                        publishOverallProgress();
                    }
                }));
        return result;
    }


    @Override
    protected void setProgressWeights(float movieSelectedPartDuration, boolean convertExtraMovie) {
        convertWeight = 0.7f;
        reverseWeight = 0.1f;
        mergeWeight = 0.1f;
        finishWeight = 0.1f;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (!isCancelRequested()) {

            try {
                // Events go out only for runs that were not cancelled and used a single thread;
                // any tracking failure is swallowed so it cannot affect the finished task.
                if (singleThread) {
                    trackEvent("testSingleThread", "used", 1);
                    trackEvent("testSingleThread", "success", result != Result.SUCCESS ? 0 : 1);
                }
            } catch (Throwable e) {
                //failed to track
            }
        }

    }

    /**
     * Logs an analytics event named category;action, with the value truncated to int under Value.
     */
    protected void trackEvent(String category, String action, long value) {
        Bundle params = new Bundle();
        params.putInt("Value", (int) value);
        FirebaseAnalytics.getInstance(activity).logEvent(category + ";" + action, params);
    }


    /**
     * One part: source times in seconds (fractions of the loop when held in a LoopType), a
     * direction given by their order, and a playback speed that defaults to 1.
     */
    protected static class LoopJob {
        final int videoPart;
        final float startTime;
        final float endTime;
        final float speed;

        public LoopJob(int videoPart, float startTime, float endTime) {
            this(videoPart, startTime, endTime, 1f);
        }

        public LoopJob(int videoPart, float startTime, float endTime, float speed) {
            this.videoPart = videoPart;
            this.startTime = startTime;
            this.endTime = endTime;
            this.speed = speed;
        }

        /**
         * Equal start and end count as forward.
         */
        public boolean isReversed() {
            return endTime < startTime;
        }

        @Override
        public String toString() {
            return "LoopJob{" +
                    "videoPart=" + videoPart +
                    ", startTime=" + startTime +
                    ", endTime=" + endTime +
                    ", speed=" + speed +
                    '}';
        }
    }
}
