/*
 * Checks in one Robolectric test what the application does as its process starts: the usage
 * preferences and logger entry written on create, and the crash-report setup. The crash path is
 * followed to its end. A silent exception is reported, the send job that ACRA queued with the
 * JobScheduler is started by hand as the system would run it, and the test waits until a report
 * file holding the exception appears in the directory the local server writes to.
 */
package com.mobile.bizo.loop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.pm.ServiceInfo;

import com.mobile.bizo.common.AppLibraryApp;

import org.acra.ACRA;
import org.acra.config.Configuration;
import org.acra.config.CoreConfiguration;
import org.acra.config.HttpSenderConfiguration;
import org.acra.sender.HttpSender;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/** Jobs 1-2: what the application sets up when the process starts. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	@Test
	public void appStartSetsUpPrefsLoggerAndCrashReports() throws Exception {
		// Robolectric creates the manifest's application before the test body runs, so its
		// onCreate has already done the start-up work checked below.
		LoopApp app = (LoopApp) RuntimeEnvironment.getApplication();

		// job 1: a new user's examples state is initialised (locked), and the logger wrote the start
		assertEquals(1, app.getSharedPreferences("UsagePreferences", Context.MODE_PRIVATE).getInt("examplesUnlocked", 0));
		String firstLog = app.getSharedPreferences("loggerPreferences", Context.MODE_PRIVATE).getString("log_0", "");
		// endsWith leaves room for whatever the logger writes in front of the message, and the
		// entry is passed as the failure message so a mismatch shows it.
		assertTrue(firstLog, firstLog.endsWith("VideoLibraryApp onCreate, process=" + app.getPackageName()));

		// job 2: crash reports go by PUT to the acra-loop store on the content server, with the log attached
		assertTrue(ACRA.isInitialised());
		CoreConfiguration config = app.configureACRA().build();
		assertTrue(config.additionalSharedPreferences().contains("loggerPreferences"));
		HttpSenderConfiguration sender = null;
		// The loop keeps the last HttpSenderConfiguration found; with none, sender stays null and
		// the next assert fails with a NullPointerException.
		for (Configuration c : config.pluginConfigurations()) {
			if (c instanceof HttpSenderConfiguration) {
				sender = (HttpSenderConfiguration) c;
			}
		}
		assertEquals("https://" + AppLibraryApp.HOMECLOUD_IP + "/acra-loop/_design/acra-storage/_update/report", sender.uri());
		assertEquals(HttpSender.Method.PUT, sender.httpMethod());

		// a reported exception is sent by ACRA's send job, run as the system runs it, and stored by the server
		String marker = UUID.randomUUID().toString();
		ACRA.getErrorReporter().handleSilentException(new IllegalStateException(marker));
		JobScheduler scheduler = app.getSystemService(JobScheduler.class);
		// ACRA schedules its sending asynchronously, so the test polls while waitFor drives the
		// main looper.
		TestEnv.waitFor(() -> !scheduler.getAllPendingJobs().isEmpty());
		JobInfo job = scheduler.getAllPendingJobs().get(0);
		ServiceInfo service = app.getPackageManager().getServiceInfo(job.getService(), 0);
		assertEquals(Manifest.permission.BIND_JOB_SERVICE, service.permission);
		// The service class is the one named in the manifest entry the job points at, so whatever
		// class ACRA registered is the one run.
		JobService sendJob = (JobService) Robolectric.buildService(Class.forName(service.name).asSubclass(Service.class)).create().get();
		sendJob.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
		File[] stored = new File[1];
		TestEnv.waitFor(() -> {
			// homecloud.reports is set by TestEnv.HomeCloud when it starts the local server.
			for (File report : new File(System.getProperty("homecloud.reports")).listFiles()) {
				try {
					if (new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8).contains(marker)) {
						stored[0] = report;
					}
				} catch (IOException e) {
					// Wrapping in UncheckedIOException lets the checked read error leave the
					// BooleanSupplier lambda.
					throw new UncheckedIOException(e);
				}
			}
			return stored[0] != null;
		});
		JSONObject report = new JSONObject(new String(Files.readAllBytes(stored[0].toPath()), StandardCharsets.UTF_8));
		// The trace must start with this exception's class and marker, and its first frame must
		// lie in this test class.
		assertTrue(report.getString("STACK_TRACE"), report.getString("STACK_TRACE").startsWith("java.lang.IllegalStateException: " + marker + "\n\tat com.mobile.bizo.loop.StartupTest"));
	}
}
