package com.mobile.bizo.loop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.mobile.bizo.stubserver.HomeCloudServer;
import com.mobile.bizo.videolibrary.StorageDirs;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Sets up this machine as a device would be (ffmpeg installed as the app's native library, the maker's server reachable), and the tests' shared steps. */
public class TestEnv {
	/**
	 * Run by surefire before the tests (pom.xml): starts the maker's server stand-in on this machine, points the app
	 * at it and makes the JVM trust its certificate, unless homecloud.ip is given.
	 */
	public static class HomeCloud extends RunListener {
		@Override
		public void testRunStarted(Description description) throws Exception {
			if (System.getProperty("homecloud.ip") != null) {
				return;
			}
			File reports = Files.createTempDirectory("crash-reports").toFile();
			reports.deleteOnExit();
			System.setProperty("homecloud.reports", reports.getPath());
			// its own process, as Robolectric's security provider would break the JDK's TLS server in this one
			Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
					new File(HomeCloudServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
					HomeCloudServer.class.getName(), "0", HomeCloudServer.SAMPLE_CONTENT.getPath(),
					reports.getPath()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
			for (String line = out.readLine(); line != null && !line.isEmpty(); line = out.readLine()) {
				if (!line.startsWith("#")) {
					System.setProperty(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
				}
			}
		}
	}

	/** Links Debian's ffmpeg into a native library dir, as the package installer puts libffmpeg.so there. */
	public static void installFFmpeg(Context context) throws IOException {
		File dir = Files.createTempDirectory("nativelib").toFile();
		Files.createSymbolicLink(new File(dir, "libffmpeg.so").toPath(), Paths.get("/usr/bin/ffmpeg"));
		context.getApplicationInfo().nativeLibraryDir = dir.getAbsolutePath();
	}

	/** Installs another app's activity that answers this action (on this data scheme, if one is given). */
	public static void addActivity(ComponentName component, String action, String scheme) {
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (scheme != null) {
			filter.addDataScheme(scheme);
		}
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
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

	/** The largest grey-level difference (0-255) between two pixels of a view in a picture of its window (native graphics). */
	public static int contrast(View root, View part) {
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		int[] at = new int[2];
		int[] origin = new int[2];
		part.getLocationInWindow(at);
		root.getLocationInWindow(origin);
		int min = 255;
		int max = 0;
		for (int x = at[0] - origin[0]; x < at[0] - origin[0] + part.getWidth(); x++) {
			for (int y = at[1] - origin[1]; y < at[1] - origin[1] + part.getHeight(); y++) {
				int pixel = picture.getPixel(x, y);
				int grey = (Color.red(pixel) * 30 + Color.green(pixel) * 59 + Color.blue(pixel) * 11) / 100;
				min = Math.min(min, grey);
				max = Math.max(max, grey);
			}
		}
		return max - min;
	}
}
