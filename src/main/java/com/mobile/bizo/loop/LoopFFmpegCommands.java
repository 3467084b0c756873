/*
 * Builds ffmpeg argument lists for the loop editor's four steps: cutting and retiming a silent
 * video part, reversing a video part, cutting and retiming an audio part, and reversing an audio
 * part. Every method starts with the binary from getFFmpegFile and -y so outputs are overwritten,
 * then hands the list and the caller's listener to runCommand and returns its result unchanged.
 */
package com.mobile.bizo.loop;

import android.content.Context;
import android.graphics.Point;

import com.mobile.bizo.videolibrary.FFmpegManager;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class LoopFFmpegCommands extends FFmpegManager {

    public static CommandResult encodeVideoPart(Context context, File inputVideo, float startSec, float duration, String partFile,
                                      float videoFilterFps, int vbr, Point targetSize, boolean noAutoRotate, Filter filter,
                                      Float speedOption, Integer threadOption, ProgressListener listener) {
        List<String> cmd = new LinkedList<>();

        cmd.add(getFFmpegFile(context).getAbsolutePath());
        cmd.add("-y");

        if (noAutoRotate) {
            cmd.add("-noautorotate");
        }

        if (threadOption != null) {
            cmd.add("-threads");
            cmd.add(threadOption.toString());
        }

        // Placing -ss and -t before -i makes ffmpeg seek in the input, so startSec and duration
        // are source times.
        cmd.add("-ss");
        cmd.add(formatNumber(startSec));
        cmd.add("-t");
        cmd.add(formatNumber(duration));

        cmd.add("-i");
        cmd.add(inputVideo.getAbsolutePath());

        // Filters are appended with trailing commas and the last comma is trimmed below; setpts
        // uses factor 1/speed, so speed 2 halves every timestamp and the part plays twice as fast.
        String filterParts = "";
        if (targetSize != null) {
            filterParts = String.format(Locale.US, "scale=%d:%d,", targetSize.x, targetSize.y);
        }
        if (filter != null && filter != Filter.NONE) {
            filterParts += filter.filter + ",";
        }

        if (speedOption != null) {
            filterParts += String.format(Locale.US, "setpts=%s*PTS,", formatNumber(1f / speedOption));
        }

        if (filterParts.endsWith(",")) {
            filterParts = filterParts.substring(0, filterParts.length() - 1);
        }

        // Without scale, filter or speed no filter option is passed at all.
        if (!filterParts.isEmpty()) {
            cmd.add("-filter_complex");
            cmd.add(filterParts);
        }

        cmd.add("-c:v");
        cmd.add("mpeg4");
        cmd.add("-r");
        cmd.add(formatNumber(videoFilterFps));
        cmd.add("-b:v");
        cmd.add(formatNumber(vbr) + "k");

        // Audio is dropped here because the editor cuts and retimes it separately.
        cmd.add("-an");
        cmd.add(partFile);

        CommandResult result = runCommand(context, cmd, listener);
        return result;
    }

    public static CommandResult reverseVideo(Context context, File inputVideo, String reversedPartOuput,
                                   float videoFilterFps, int vbr, boolean noAutoRotate, Integer threadOption, ProgressListener listener) {
        // ffmpeg -i input.avi -vf reverse output.avi

        List<String> cmd = new LinkedList<>();
        cmd.add(getFFmpegFile(context).getAbsolutePath());
        cmd.add("-y");

        if (noAutoRotate) {
            cmd.add("-noautorotate");
        }

        if (threadOption != null) {
            cmd.add("-threads");
            cmd.add(threadOption.toString());
        }

        cmd.add("-i");
        cmd.add(inputVideo.getAbsolutePath());

        // The reversed part is re-encoded with the same codec, frame rate and bitrate as the
        // forward encode.
        cmd.add("-vf");
        cmd.add("reverse");

        cmd.add("-c:v");
        cmd.add("mpeg4");
        cmd.add("-r");
        cmd.add(formatNumber(videoFilterFps));
        cmd.add("-b:v");
        cmd.add(formatNumber(vbr) + "k");

        cmd.add("-an");
        cmd.add(reversedPartOuput);

        CommandResult result = runCommand(context, cmd, listener);
        return result;
    }

    public static CommandResult extractAudioPart(Context context, File inputAudio, float startSec, float duration, String audioPartFile,
                                      int audioSampleRate, Float speedOption, ProgressListener listener) {
        //ffmpeg -y -ss X -t X -i MainFile -af "atempo=x" -vn out.wav

        List<String> cmd = new LinkedList<>();
        cmd.add(getFFmpegFile(context).getAbsolutePath());
        cmd.add("-y");

        cmd.add("-ss");
        cmd.add(formatNumber(startSec));
        cmd.add("-t");
        cmd.add(formatNumber(duration));

        cmd.add("-i");
        cmd.add(inputAudio.getAbsolutePath());

        if (speedOption != null) {
            cmd.add("-af");
            // atempo takes 0.5..100, so slower speeds are chained from 0.5 stages.
            float tempo = speedOption.floatValue();
            String stages = "";
            // Speed 0.2 adds one 0.5 stage leaving 0.4, then another leaving 0.8, giving
            // atempo=0.5,atempo=0.5,atempo=0.8, whose product is 0.2.
            for (; tempo < 0.5f; tempo /= 0.5f) {
                stages += "atempo=0.5,";
            }
            cmd.add(stages + "atempo=" + formatNumber(tempo));
        }

        cmd.add("-vn");

        // A sample rate of zero or less omits -ar.
        if (audioSampleRate > 0) {
            cmd.add("-ar");
            cmd.add(String.valueOf(audioSampleRate));
        }

        cmd.add(audioPartFile);

        CommandResult result = runCommand(context, cmd, listener);
        return result;
    }

    public static CommandResult reverseAudio(Context context, File inputAudio, String partOutput,
                                        int audioSampleRate, ProgressListener listener) {
        List<String> cmd = new LinkedList<>();
        cmd.add(getFFmpegFile(context).getAbsolutePath());
        cmd.add("-y");

        cmd.add("-i");
        cmd.add(inputAudio.getAbsolutePath());

        // areverse flips the samples of the whole file, and -vn keeps any video stream out of the
        // output.
        cmd.add("-af");
        cmd.add("areverse");
        cmd.add("-vn");

        if (audioSampleRate > 0) {
            cmd.add("-ar");
            cmd.add(String.valueOf(audioSampleRate));
        }
        cmd.add(partOutput);

        CommandResult result = runCommand(context, cmd, listener);

        return result;
    }
}
