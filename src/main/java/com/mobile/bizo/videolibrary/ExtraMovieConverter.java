/*
 * convert copies the raw trailer resource into the work dir, probes its length, runs ffmpeg into a
 * temporary file and renames that to a name built from resolution and rotation, which
 * getConvertedMovie finds on later runs. ProcessingState is busy for the whole conversion, and the
 * source copy and the temporary file are deleted whatever the outcome. Failures return null.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.graphics.Point;
import android.net.Uri;
import android.util.Log;

import com.mobile.bizo.common.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Re-encodes the bundled trailer clip to the format of the video parts (size, fps, bitrate, no audio), so
 * it can be appended to them without re-encoding. Conversions are kept for later runs.
 */
public class ExtraMovieConverter {
	protected static final String LOG_TAG = "ExtraMovieConverter";

	public interface ProgressListener {
		void onProgress(float progress);
	}

	/**
	 * E.g. 1280x720 with rotation 90 gives extraMovies/extra_1280x720_90.mp4 under the files dir;
	 * fps and bitrate are not part of the name.
	 */
	protected static File getMovieFile(Activity activity, Point resolution, int rotation) {
		File dir = new File(activity.getFilesDir(), "extraMovies");
		dir.mkdirs();
		return new File(dir, String.format(Locale.US, "extra_%dx%d_%d.mp4", resolution.x, resolution.y, rotation));
	}

	public static File getConvertedMovie(Activity activity, Point resolution, int rotation) {
		File file = getMovieFile(activity, resolution, rotation);
		return file.exists() ? file : null;
	}

	public static File convert(Activity activity, Point resolution, int rotation, float fps, int bitrate, final ProgressListener listener) {
		ProcessingState.getInstance().setBusy(true);
		File source = new File(StorageDirs.getWorkDir(activity), "extraMovieSource.mp4");
		File output = getMovieFile(activity, resolution, rotation);
		File temp = new File(output.getPath() + ".tmp.mp4");
		try {
			copyTrailer(activity, source);
			FFmpegManager.MediaInfo info = (FFmpegManager.MediaInfo) FFmpegManager.getMediaInfo(activity, source.getAbsolutePath()).getData();
			// An unknown length gives 0, and then no progress is reported.
			final float duration = info != null && info.duration != null ? info.duration : 0f;

			// The parts get the rotation as metadata on concat, so the upright clip is turned back by it.
			int angle = (rotation % 360 + 360) % 360;
			// transpose=2 turns 90° counterclockwise, transpose=1 clockwise, and both flips turn
			// 180°; other angles add no turn.
			String filters = angle == 90 ? "transpose=2," : angle == 180 ? "hflip,vflip," : angle == 270 ? "transpose=1," : "";
			// Fits the clip inside the target size keeping its aspect, then pads it centred, e.g.
			// 1920x1080 into 720x1280 scales to 720x405 plus bars.
			filters += String.format(Locale.US, "scale=%1$d:%2$d:force_original_aspect_ratio=decrease,pad=%1$d:%2$d:(ow-iw)/2:(oh-ih)/2,setsar=1",
					resolution.x, resolution.y);

			List<String> cmd = FFmpegManager.newCommand(activity);
			cmd.add("-i");
			cmd.add(source.getAbsolutePath());
			cmd.add("-vf");
			cmd.add(filters);
			cmd.add("-c:v");
			cmd.add("mpeg4");
			cmd.add("-r");
			cmd.add(FFmpegManager.formatNumber(fps));
			cmd.add("-b:v");
			// Bitrate is given in kbit/s.
			cmd.add(FFmpegManager.formatNumber(bitrate) + "k");
			cmd.add("-pix_fmt");
			cmd.add("yuv420p");
			cmd.add("-an");
			cmd.add(temp.getAbsolutePath());
			FFmpegManager.CommandResult result = FFmpegManager.runCommand(activity, cmd, new FFmpegManager.ProgressListener() {
				@Override
				public void onProgress(float time, float prevTime) {
					if (listener != null && duration > 0) {
						listener.onProgress(Math.min(1f, time / duration));
					}
				}
			});
			// Only a successful run is renamed into place, so a partly written file does not get
			// the name getConvertedMovie looks for.
			if (result.getResult() != FFmpegManager.FFmpegResult.SUCCESS || !temp.renameTo(output)) {
				Log.e(LOG_TAG, "conversion failed, " + result);
				return null;
			}
			return output;
		} catch (IOException e) {
			Log.e(LOG_TAG, "copying the trailer failed", e);
			return null;
		} finally {
			source.delete();
			temp.delete();
			ProcessingState.getInstance().setBusy(false);
		}
	}

	protected static void copyTrailer(Activity activity, File target) throws IOException {
		Uri uri = Uri.parse("android.resource://" + activity.getPackageName() + "/raw/trailer");
		FileHelper.copy(activity.getContentResolver().openInputStream(uri), new FileOutputStream(target));
	}
}
