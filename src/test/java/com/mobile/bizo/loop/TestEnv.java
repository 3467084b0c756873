package com.mobile.bizo.loop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.mobile.bizo.stubserver.KeyServer;
import com.mobile.bizo.videolibrary.StorageDirs;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Sets up this machine as a device would be (ffmpeg installed as the app's native library, the key server reachable), and the tests' shared steps. */
public class TestEnv {
	private static HttpServer keyServer;

	/** Links Debian's ffmpeg into a native library dir, as the package installer puts libffmpeg.so there. */
	public static void installFFmpeg(Context context) throws IOException {
		File dir = Files.createTempDirectory("nativelib").toFile();
		Files.createSymbolicLink(new File(dir, "libffmpeg.so").toPath(), Paths.get("/usr/bin/ffmpeg"));
		context.getApplicationInfo().nativeLibraryDir = dir.getAbsolutePath();
	}

	/** The key server stand-in's address on this machine (started once). */
	public static synchronized String keyServerUrl() throws IOException {
		if (keyServer == null) {
			keyServer = KeyServer.start(0);
		}
		return "http://localhost:" + keyServer.getAddress().getPort() + KeyServer.PATH;
	}

	/** Runs ffmpeg with these arguments (output overwritten) and expects success. */
	public static void ffmpeg(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-v", "error"));
		cmd.addAll(Arrays.asList(args));
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
	}

	/** The app's 1 s 64x64 clip raw/t1, copied to dir/name. */
	public static File clip(File dir, String name) throws Exception {
		File file = new File(dir, name);
		try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.t1)) {
			Files.copy(in, file.toPath());
		}
		return file;
	}

	/** A JPEG thumb as EditorTask writes it beside each made video. */
	public static File thumb(Context context, String name) throws Exception {
		File file = StorageDirs.getThumbFile(context, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		return file;
	}

	/** Runs the main looper (its clock going on) until the condition holds; fails after a minute. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}
}
