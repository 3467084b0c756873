/*
 * Tests ConfigDataManager against a local HTTP server that serves the bytes in files and counts
 * requests per path in hits. The single test runs three downloads. The first checks that a failing
 * address is skipped, that an entry whose banner is missing is dropped and that the app's own
 * package is filtered out. The second checks that an unchanged banner is reused and that a removed
 * entry's banner is deleted. The third stops the server and checks that the stored entries survive
 * a failed download.
 */
package com.mobile.bizo.common;

import static org.junit.Assert.*;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** The downloaded config and its banner files, as the more-apps list and the ad buttons keep them. */
@RunWith(RobolectricTestRunner.class)
public class ConfigDataManagerTest {
	/**
	 * Maps each path to its body; any path not in this map gets a 404.
	 */
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	/**
	 * Requests per path, used to check that a banner is fetched only once.
	 */
	private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

	/**
	 * Builds one JSON member: the key mapped to an object with a market link for pkg and a banner
	 * URL.
	 */
	private String entry(String key, String pkg, String banner) {
		return "\"" + key + "\":{\"link\":\"market://details?id=" + pkg + "\",\"banner\":\"" + banner + "\"}";
	}

	@Test
	public void downloadKeepsConfigAndBannersInStep() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build base.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
			byte[] body = files.get(path);
			// A length of -1 sends no body, as the 404 needs.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		try {
			Context c = RuntimeEnvironment.getApplication();
			String base = "http://localhost:" + server.getAddress().getPort();
			// Entry b's banner path is not in files, so it answers 404; entry c links to this
			// app's own package.
			files.put("/config.txt", ("{" + entry("a", "pkg.a", base + "/a.png") + "," + entry("b", "pkg.b", base + "/missing.png") + ","
					+ entry("c", c.getPackageName(), base + "/c.png") + "}").getBytes(StandardCharsets.UTF_8));
			files.put("/a.png", new byte[] {1, 2, 3});
			files.put("/c.png", new byte[] {4});
			// The first address is not in files and answers 404, so the manager has to go on to
			// the second.
			ConfigDataManager m = new ConfigDataManager(c, new String[] {base + "/nothing.txt", base + "/config.txt"}, "testPrefs");
			// Each entry's banner is fetched into the banners folder, with its local path stored
			// under BANNER_FILEPATH_KEY; the test expects entry b, whose banner fails while this
			// returns false, to be gone after the first download.
			m.getAdditionalDownloadConfigurations().add(new ConfigDataManager.AdditionalDataDownloadConfiguration("banner", new File(c.getFilesDir(), "banners"), true) {
				@Override
				public String getDownloadFilePersistanceLabel() {
					return AppData.BANNER_FILEPATH_KEY;
				}

				@Override
				public boolean onDownloadingError(Map<String, String> d) {
					return false;
				}
			});

			// the second address answers; the entry whose banner fails is dropped; this app is not promoted
			assertTrue(m.downloadConfiguration());
			Map<String, Map<String, String>> e = m.getEntries();
			assertEquals("[a, c]", e.keySet().toString());
			// 3 is the byte length of a.png, so the saved file holds the served body.
			assertEquals(3, new File(e.get("a").get(AppData.BANNER_FILEPATH_KEY)).length());
			// Of a and c, c is left out as this app's own package, which leaves 1.
			assertEquals(1, AppData.fromConfigDataManager(m, Collections.singleton(c.getPackageName())).size());

			// unchanged banner is not fetched again; the banner of a removed entry is deleted
			File cBanner = new File(e.get("c").get(AppData.BANNER_FILEPATH_KEY));
			files.put("/config.txt", ("{" + entry("a", "pkg.a", base + "/a.png") + "}").getBytes(StandardCharsets.UTF_8));
			assertTrue(m.downloadConfiguration());
			// Still 1 request for a.png after two downloads.
			assertEquals(1, hits.get("/a.png").get());
			assertFalse(cBanner.exists());
			assertEquals("[a]", m.getEntries().keySet().toString());

			// no server: the stored config stays
			server.stop(0);
			assertFalse(m.downloadConfiguration());
			assertEquals("[a]", m.getEntries().keySet().toString());
		} finally {
			// Stopping again in finally also covers an assertion that fails before the stop above.
			server.stop(0);
		}
	}
}
