package com.mobile.bizo.loop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mobile.bizo.common.AppLibraryApp;

import org.acra.ACRA;
import org.acra.config.Configuration;
import org.acra.config.CoreConfiguration;
import org.acra.config.HttpSenderConfiguration;
import org.acra.sender.HttpSender;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1-2: what the application sets up when the process starts. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	@Test
	public void appStartSetsUpPrefsLoggerAndCrashReports() throws Exception {
		LoopApp app = (LoopApp) RuntimeEnvironment.getApplication();

		// job 1: a new user's examples state is initialised (locked), and the logger wrote the start
		assertEquals(1, app.getSharedPreferences("UsagePreferences", Context.MODE_PRIVATE).getInt("examplesUnlocked", 0));
		String firstLog = app.getSharedPreferences("loggerPreferences", Context.MODE_PRIVATE).getString("log_0", "");
		assertTrue(firstLog, firstLog.endsWith("VideoLibraryApp onCreate, process=" + app.getPackageName()));

		// job 2: crash reports go by PUT to the acra-loop store on the content server, with the log attached
		assertTrue(ACRA.isInitialised());
		CoreConfiguration config = app.configureACRA().build();
		assertTrue(config.additionalSharedPreferences().contains("loggerPreferences"));
		HttpSenderConfiguration sender = null;
		for (Configuration c : config.pluginConfigurations()) {
			if (c instanceof HttpSenderConfiguration) {
				sender = (HttpSenderConfiguration) c;
			}
		}
		assertEquals("https://" + AppLibraryApp.HOMECLOUD_IP + "/acra-loop/_design/acra-storage/_update/report", sender.uri());
		assertEquals(HttpSender.Method.PUT, sender.httpMethod());
	}
}
