/*
 * Tests two rules of the library. CopyVideoTask copies a picked video and reads its metadata. The
 * push-message promo has a countdown, a discount, and a new-user promo that starts only once. Test
 * media is made with the system ffmpeg through the private ffmpeg helper. It returns null when
 * ffmpeg fails, so a test can retry with another command line.
 */
package com.mobile.bizo.videolibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mobile.bizo.key.KeyTaskResult;
import com.mobile.bizo.loop.TestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

	private static File ffmpeg(File out, String... args) throws Exception {
		// The array holds "ffmpeg", "-y", the arguments and the output path, so it is three longer
		// than args.
		String[] cmd = new String[args.length + 3];
		cmd[0] = "ffmpeg";
		cmd[1] = "-y";
		System.arraycopy(args, 0, cmd, 2, args.length);
		cmd[cmd.length - 1] = out.getAbsolutePath();
		// ffmpeg's output is discarded; only its exit code is used.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
		// A process still running after 60 s fails the test instead of hanging it.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return p.exitValue() == 0 ? out : null;
	}

	private static CopyVideoTask.CopyVideoResult copy(Activity activity, File source) {
		// doInBackground is called directly, so the copy runs synchronously on the test thread.
		KeyTaskResult r = new CopyVideoTask(activity, "", Uri.fromFile(source), StorageDirs.getInputVideoFile(activity)).doInBackground();
		return r.isSuccess() ? (CopyVideoTask.CopyVideoResult) r.getData() : null;
	}

	/** Job 6/8: the picked video is copied and its duration, size and clockwise rotation read; a clip without video fails. */
	@Test
	public void copyPickedVideoReadsItsMetadata() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TestEnv.installFFmpeg(activity.getApplication());
		File dir = activity.getCacheDir();
		File plain = ffmpeg(new File(dir, "plain.mp4"), "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-t", "2", "-pix_fmt", "yuv420p");
		// a portrait phone clip: shown turned 90 degrees clockwise (ffmpeg's angles are counter-clockwise;
		// ffmpeg 5.1 writes the rotate tag as one too)
		File rotated = ffmpeg(new File(dir, "rotated.mp4"), "-display_rotation", "270", "-i", plain.getPath(), "-c", "copy");
		// If this ffmpeg rejects -display_rotation, the same copy is made with the rotation
		// written as the rotate metadata tag.
		if (rotated == null) {
			rotated = ffmpeg(new File(dir, "rotated.mp4"), "-i", plain.getPath(), "-c", "copy", "-metadata:s:v", "rotate=270");
		}
		File sound = ffmpeg(new File(dir, "sound.m4a"), "-f", "lavfi", "-i", "sine=duration=1");

		CopyVideoTask.CopyVideoResult r = copy(activity, plain);
		// Equal lengths show the whole file was copied into the input video file.
		assertEquals(plain.length(), r.videoFile.length());
		assertEquals(StorageDirs.getInputVideoFile(activity), r.videoFile);
		assertEquals(plain.getPath(), r.orgPath);
		assertEquals(2000, r.durationMs, 100);
		assertEquals(160, r.resolutionX);
		assertEquals(120, r.resolutionY);
		assertEquals(0, r.rotation);
		// the copy lies outside the work dir that a new editor task empties
		EditorTask.cleanTempFiles(activity);
		// cleanTempFiles must leave the input copy in place.
		assertTrue(r.videoFile.isFile());

		r = copy(activity, rotated);
		// The width stays as stored; 270 degrees counter-clockwise is reported as a 90 degree
		// clockwise rotation.
		assertEquals(160, r.resolutionX);
		assertEquals(90, r.rotation);

		// An audio-only file fails the copy and leaves no input file behind.
		assertNull(copy(activity, sound));
		assertFalse(StorageDirs.getInputVideoFile(activity).exists());
	}

	/** Job 16: the menu's promo countdown and discount; the new-user promo starts once. */
	@Test
	public void promoCountdownDiscountAndNewUserPromo() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// A numeric hours value is accepted; "soon" is rejected.
		assertTrue(PushMessageHandler.handleMessage(app, new RemoteMessage.Builder("app").addData(PushMessageHandler.PROMO_HOURS_KEY, "30").build()));
		assertFalse(PushMessageHandler.handleMessage(app, new RemoteMessage.Builder("app").addData(PushMessageHandler.PROMO_HOURS_KEY, "soon").build()));

		// hours do not wrap at a day
		TextView countdown = new TextView(app);
		CountDownTimer timer = PushMessageHandler.startCountdown(app, countdown);
		shadowOf(Looper.getMainLooper()).idle();
		timer.cancel();
		// Starting from 30 hours, the text reads 30:00:00 or a few seconds under, never wrapped to
		// a time within one day.
		assertTrue(countdown.getText().toString(), countdown.getText().toString().matches("29:59:5\\d|30:00:00"));

		UsageStore.setSubscriptionPriceMicros(app, 4990000);
		UsageStore.setPromoSubscriptionPriceMicros(app, 2490000);
		// (4990000 - 2490000) / 4990000 is about 50.1 %, shown as 50.
		assertEquals(Integer.valueOf(50), PushMessageHandler.getDiscountPercent(app, UsageStore.getSubscriptionPriceMicros(app), UsageStore.getPromoSubscriptionPriceMicros(app)));
		// No new-user promo price was set in this test, so there is no discount and the result is
		// null.
		assertNull(PushMessageHandler.getDiscountPercent(app, UsageStore.getSubscriptionPriceMicros(app), UsageStore.getNewUserPromoSubscriptionPriceMicros(app)));

		// the new-user promo starts once from remote config and is not extended later
		FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.<String, Object>singletonMap(VideoLibraryApp.NEW_USER_PROMO_SUB_HOURS, 24));
		NewUserPromoHelper.applyNewUserPromo(app);
		long newUserEnd = UsageStore.getNewUserPromoSubscriptionEndTime(app);
		// The 24-hour default from remote config puts the end more than 23 hours ahead.
		assertTrue(newUserEnd > System.currentTimeMillis() + TimeUnit.HOURS.toMillis(23));
		Thread.sleep(5);
		// After the short sleep, reapplying would give a later end, so an unchanged end shows the
		// promo was not restarted.
		NewUserPromoHelper.applyNewUserPromo(app);
		assertEquals(newUserEnd, UsageStore.getNewUserPromoSubscriptionEndTime(app));
	}
}
