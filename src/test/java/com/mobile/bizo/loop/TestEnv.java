package com.mobile.bizo.loop;

import android.content.Context;

import com.mobile.bizo.stubserver.KeyServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Sets up this machine as a device would be: ffmpeg installed as the app's native library, the key server reachable. */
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
}
