package com.mobile.bizo.loop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;

import com.mobile.bizo.videolibrary.EditorTask;
import com.mobile.bizo.videolibrary.FFmpegManager;
import com.mobile.bizo.videolibrary.TestMediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job 31: LoopEditorTask makes the loop video from a short clip with ffmpeg, as LoopFrameChooser starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoopRenderTest {
	private Activity activity;
	private File clip;
	private TestMediaStore mediaStore;
	private final List<String> unevenParts = new ArrayList<>();

	static class Outcome implements EditorTask.ProcessListener {
		volatile boolean done;
		Uri uri;
		boolean internal;
		File thumb;
		boolean failed;

		@Override
		public void onCompleted(Uri finalUri, boolean storedInternally, File thumbFile, Object data) {
			uri = finalUri;
			internal = storedInternally;
			thumb = thumbFile;
			done = true;
		}

		@Override
		public void onFailed(Object data) {
			failed = true;
			done = true;
		}
	}

	static File makeMedia(File out, String... lavfiInputs) throws Exception {
		List<String> args = new ArrayList<>();
		for (String input : lavfiInputs) {
			args.addAll(Arrays.asList("-f", "lavfi", "-i", input));
		}
		args.add(out.getAbsolutePath());
		TestEnv.ffmpeg(args.toArray(new String[0]));
		return out;
	}

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		TestEnv.installFFmpeg(activity);
		mediaStore = Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
		clip = makeMedia(new File(activity.getCacheDir(), "clip.mp4"), "testsrc=size=160x120:rate=25:duration=3", "sine=frequency=440:duration=3");
	}

	private LoopEditorTask task(File input, int rotation, LoopType type, float preloop, boolean movieAudio, File music) {
		// LoopFrameChooser.createEditorTask: the range 0.5-2.5 s of the 3 s clip
		return new LoopEditorTask(activity, input, 500, 2500, 3000, new Point(160, 120), rotation, type, preloop,
				FFmpegManager.Filter.NONE, movieAudio, music, false) {
			@Override
			protected File concatProcessedParts(List<String> audioParts) {
				// each part's sound, cut and sped up as its video part, lasts as long as that part
				for (int i = 0; i < audioParts.size(); i++) {
					float audio = duration(audioParts.get(i)), video = duration(getPartFilePath(0, i));
					if (Math.abs(audio - video) > 0.15f) {
						unevenParts.add(type + " part " + i + ": " + audio + " s of sound, " + video + " s of video");
					}
				}
				return super.concatProcessedParts(audioParts);
			}
		};
	}

	private float duration(String path) {
		return ((FFmpegManager.MediaInfo) FFmpegManager.getMediaInfo(activity, path).getData()).duration;
	}

	private Outcome run(EditorTask task) throws InterruptedException {
		Outcome outcome = new Outcome();
		task.setListener(outcome);
		task.execute();
		TestEnv.waitFor(() -> outcome.done);
		return outcome;
	}

	/** Checks that the video went to the gallery folder through MediaStore, with a thumb, and probes it. */
	private FFmpegManager.ProbeInfo probeOutput(Outcome outcome) throws Exception {
		assertFalse(outcome.failed);
		assertFalse(outcome.internal);
		assertEquals(MediaStore.AUTHORITY, outcome.uri.getAuthority());
		ContentValues row = mediaStore.find(outcome.uri);
		assertEquals("Movies/Loop", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		assertTrue(row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("video_.*\\.mp4"));
		File saved = new File(row.getAsString(MediaStore.MediaColumns.DATA));
		try (FileInputStream thumb = new FileInputStream(outcome.thumb)) {
			assertTrue(thumb.read() == 0xFF && thumb.read() == 0xD8);
		}
		FFmpegManager.CommandResult probe = FFmpegManager.getMediaInfo(activity, saved.getAbsolutePath());
		assertEquals(probe.log, FFmpegManager.FFmpegResult.SUCCESS, probe.getResult());
		FFmpegManager.ProbeInfo info = (FFmpegManager.ProbeInfo) probe.getData();
		assertEquals(160, info.videoInfo.width);
		assertEquals(120, info.videoInfo.height);
		assertTrue("no sound", info.compatible);
		return info;
	}

	@Test
	public void makesLoopVideos() throws Exception {
		// STANDARD over the 2 s loop: 3 x (2 s at speed 2) + 3 x (2 s backwards at speed 0.5) = 15 s, plus 0.5 s of
		// preloop; ffmpeg rounds each part to whole frames (speed 2 parts get 2 frames more)
		FFmpegManager.ProbeInfo standard = probeOutput(run(task(clip, 0, LoopType.STANDARD, 2f, true, null)));
		assertEquals(15.8f, standard.duration, 0.2f);
		// BOOM, speeds 3, 0.5 and 0.3 (atempo takes 0.5 at least): 4 x 0.4 + 2 x 1.6 + 2 x 4 = 12.8 s, 13 with rounding
		// of a clip filmed upright: the frames stay as stored, turned by the rotation tag
		FFmpegManager.ProbeInfo boom = probeOutput(run(task(clip, 90, LoopType.BOOM, 0, true, null)));
		assertEquals(13f, boom.duration, 0.2f);
		assertEquals(90, boom.videoInfo.rotation);
		assertEquals(new ArrayList<>(), unevenParts);
	}

	@Test
	public void loopsMusicOverTheVideo() throws Exception {
		// 4 s of music instead of the movie's sound, repeated to cover the 15.2 s video and cut near its end
		File music = makeMedia(new File(activity.getCacheDir(), "music.m4a"), "sine=frequency=880:duration=4");
		FFmpegManager.ProbeInfo info = probeOutput(run(task(clip, 0, LoopType.STANDARD, 0, false, music)));
		assertEquals(15.4f, info.duration, 0.25f);
	}

	@Test
	public void cancelStopsProcesses() throws Exception {
		LoopEditorTask task = task(clip, 0, LoopType.STANDARD, 0, true, null);
		Outcome outcome = new Outcome();
		task.setListener(outcome);
		task.execute();
		List<Process> running = new ArrayList<>();
		for (long end = System.currentTimeMillis() + 30000; running.isEmpty() && System.currentTimeMillis() < end; ) {
			synchronized (FFmpegManager.runningProcesses) {
				running.addAll(FFmpegManager.runningProcesses);
			}
			Thread.sleep(1);
		}
		task.cancelEditing();
		TestEnv.waitFor(() -> outcome.done);
		assertTrue(outcome.failed);
		// the first encode was killed, and no ffmpeg runs any more
		assertFalse(running.get(0).isAlive());
		assertTrue(running.get(0).exitValue() != 0);
		assertFalse(ProcessHandle.current().descendants().anyMatch(p -> p.info().command().orElse("").contains("ffmpeg")));
	}
}
