/*
 * Covers two FFmpegManager rules. execute with a progress handler is run on a shell command that
 * prints ffmpeg-like stats. The install check is walked through an empty native library directory,
 * then an empty libffmpeg.so, then a link to the real ffmpeg.
 */
package com.mobile.bizo.videolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mobile.bizo.loop.TestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the loop job rests on: ffmpeg's progress output, the binary's install check.
 */
@RunWith(RobolectricTestRunner.class)
public class FFmpegManagerTest {

	@Test
	public void progressFromCarriageReturnLines() {
		final List<Float> times = new ArrayList<>();
		// ffmpeg ends its stats lines in '\r'; times before the start and N/A are no progress
		FFmpegManager.CommandResult result = FFmpegManager.execute(Arrays.asList("sh", "-c",
				"printf 'Duration: 00:00:03.00\\nsize=0kB time=-00:00:00.04 x\\rsize=1kB time=00:00:01.50 x\\r"
						+ "size=1kB time=N/A x\\rsize=2kB time=00:01:02.25 x\\n'"),
				FFmpegManager.createProgressHandler(new FFmpegManager.ProgressListener() {
					@Override
					public void onProgress(float time, float prevTime) {
						times.add(prevTime);
						times.add(time);
					}
				}));
		assertEquals(FFmpegManager.FFmpegResult.SUCCESS, result.getResult());
		// The pairs are (prevTime, time). The 1.50 s line gives 0 to 1.5, and 00:01:02.25 gives
		// 1.5 to 62.25; the negative and N/A lines produce no call.
		assertEquals(Arrays.asList(0f, 1.5f, 1.5f, 62.25f), times);
		// Lines that give no progress still reach the log.
		assertTrue(result.log.contains("time=N/A"));
	}

	@Test
	public void installNeedsAnExecutableBinary() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File dir = Files.createTempDirectory("nativelib").toFile();
		app.getApplicationInfo().nativeLibraryDir = dir.getPath();
		assertEquals(FFmpegManager.FFmpegResult.NOT_INSTALLED, FFmpegManager.install(app));
		assertFalse(FFmpegManager.isSupported(app));
		assertFalse(FFmpegManager.isBinaryAvailable(app));

		assertTrue(new File(dir, "libffmpeg.so").createNewFile());
		// A present but empty file makes isSupported true, but install fails because the file
		// cannot run.
		assertEquals(FFmpegManager.FFmpegResult.INSTALL_FAILED, FFmpegManager.install(app));
		assertTrue(FFmpegManager.isSupported(app));
		assertFalse(FFmpegManager.isBinaryAvailable(app));

		TestEnv.installFFmpeg(app);
		assertEquals(FFmpegManager.FFmpegResult.SUCCESS, FFmpegManager.install(app));
		assertTrue(FFmpegManager.isBinaryAvailable(app));
	}
}
