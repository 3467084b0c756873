/*
 * Checks the app's reactions to push messages, a scheduled remote-config notification, storage
 * migration after a permission grant, cleanup of a leftover file and the gallery's share action.
 * Push messages go straight into the messaging service's onMessageReceived, and the notifications
 * it posts are read back through the shadow NotificationManager. The promo notification's tap
 * intent is then used to start the main activity, so that test follows a message all the way to a
 * launched purchase flow. setUp clears the billing test data before each test because that test
 * compares the exact list of launched products.
 */
package com.mobile.bizo.videolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.startup.InitializationProvider;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.android.billingclient.api.BillingTestData;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mobile.bizo.loop.LoopVideoEditor;
import com.mobile.bizo.loop.TestEnv;
import com.mobile.bizo.notifications.FRCNotificationService;
import com.mobile.bizo.social.AppFirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** Jobs 57-62: push messages and their notifications, storage migration, temp cleanup, sharing the app. */
@RunWith(RobolectricTestRunner.class)
public class PushAndStorageTest {
	private Context app;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		TestEnv.installFFmpeg(app);
		// The launched-products list is static; clearing it lets the assertEquals in the promo
		// test expect a single entry.
		BillingTestData.clear();
	}

	/**
	 * Arguments are taken as key, value pairs, e.g. push("a", "1", "b", "2") adds two data
	 * entries; an odd count fails on keyValues[i + 1].
	 */
	private static RemoteMessage push(String... keyValues) {
		RemoteMessage.Builder builder = new RemoteMessage.Builder("app");
		for (int i = 0; i < keyValues.length; i += 2) {
			builder.addData(keyValues[i], keyValues[i + 1]);
		}
		return builder.build();
	}

	private static void write(File file, byte[] data) throws IOException {
		// The parent folder may not exist yet in a fresh test directory, and FileOutputStream does
		// not create it.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
	}

	@Test
	public void promoPushNotificationTapStartsThePurchase() {
		AppFirebaseMessagingService service = Robolectric.setupService(AppFirebaseMessagingService.class);
		NotificationManager notifications = app.getSystemService(NotificationManager.class);

		service.onMessageReceived(push("social", "liked"));
		assertTrue(((VideoLibraryApp) app).getSocialManager().isLiked(app));
		// A social message only records the like and posts nothing.
		assertEquals("a social confirmation is silent", 0, shadowOf(notifications).size());

		service.onMessageReceived(push(AutoloadProDialogHelper.AUTOLOAD_KEY, "1"));
		service.onMessageReceived(push(PromoNotificationHandler.EXAMPLE_ID_KEY, "nswYe2x4vio"));
		assertNotNull(shadowOf(notifications).getNotification(1000));
		assertNotNull(shadowOf(notifications).getNotification(1002));

		service.onMessageReceived(push(PushMessageHandler.PROMO_HOURS_KEY, "24", "title", "Half price today"));
		// The promo hours value turns the promo subscription on before anything is tapped.
		assertTrue(UsageStore.isPromoSubscriptionActive(app));
		Notification promo = shadowOf(notifications).getNotification(1001);
		assertEquals("Half price today", promo.extras.getString(Notification.EXTRA_TITLE));

		// The tap opens the main menu, which starts buying the full version once billing is up.
		Intent tap = shadowOf(promo.contentIntent).getSavedIntent();
		assertEquals("24", tap.getStringExtra(PushMessageHandler.PROMO_HOURS_KEY));
		LoopVideoEditor activity = Robolectric.buildActivity(LoopVideoEditor.class, tap).setup().get();
		// Idling lets the billing connection finish, after which the activity launches the
		// purchase flow on its own.
		ShadowLooper.idleMainLooper();
		// The store's purchase screen opened for the app's upgrade product.
		assertEquals(Collections.singletonList(activity.getUpgradeSku()), BillingTestData.launchedProducts());
		assertFalse(UsageStore.isAutoloadProBuyHandlingNeeded(app));
	}

	/** D9: the remote-config notification worker is scheduled with WorkManager and posts the configured notification. */
	@Test
	public void remoteConfigNotificationIsScheduledAndPosted() throws Exception {
		Map<String, Object> defaults = ((VideoLibraryApp) app).getFirebaseRemoteConfigDefaults();
		// A JSON entry is added to the config defaults under the label "news", which the worker is
		// given below as its label.
		defaults.put("news", "{\"id\":\"1\",\"title\":\"New loop types\",\"body\":\"Try them\"}");
		FirebaseRemoteConfig.getInstance().setDefaultsAsync(defaults);
		// the process start installs the manifest's providers, which Robolectric leaves out
		Robolectric.setupContentProvider(InitializationProvider.class);
		assertTrue(FRCNotificationService.schedulePeriodicWork(app, FRCNotificationService.class, 1, TimeUnit.DAYS, "news", "news", null));
		// the worker as WorkManager starts it (work-testing is not served)
		WorkerParameters params = new WorkerParameters(UUID.randomUUID(), new Data.Builder().putString(FRCNotificationService.paramLabelKey, "news").build(),
				Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
		ListenableFuture<ListenableWorker.Result> result = new FRCNotificationService(app, params).startWork();
		// startWork returns a future; waiting for it to finish is needed before result.get() and
		// before the notification can be checked.
		TestEnv.waitFor(result::isDone);
		assertEquals(ListenableWorker.Result.success(), result.get());
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		// The posted notification's title is the title field of the JSON set in the defaults.
		assertEquals("New loop types", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void grantedWritePermissionMigratesStorageAndBuildsMissingThumbs() throws Exception {
		File video = new File(StorageDirs.getVideosDir(app), "video_20240101.mp4");
		// A small file is written so that the video exists on disk for the migration to find.
		write(video, new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
		// Registers a 32x18 frame for this file's Uri, which the thumbnail build picks up; the
		// width check below traces back to this 32.
		ShadowMediaMetadataRetriever.addFrame(app, Uri.fromFile(video), 1, Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888));
		File legacyDir = StorageDirs.getLegacyVideosDir(app);
		// An empty legacy folder is created so the test can check that migration removes it.
		assertTrue(legacyDir.mkdirs());
		LoopVideoEditor activity = Robolectric.buildActivity(LoopVideoEditor.class).setup().get();
		ShadowLooper.idleMainLooper();

		// Reporting the write permission as granted is what starts the storage migration and the
		// thumbnail build.
		activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		// The thumbnail takes the video's name with a .jpg extension.
		File thumb = StorageDirs.getThumbFile(app, "video_20240101.jpg");
		// Both conditions are waited on: the thumbnail can be written before the migration task
		// finishes its other steps.
		TestEnv.waitFor(() -> thumb.exists() && !StorageMigrationTask.running);
		Thread.sleep(100);
		// The short pause and the idle let anything the finished task posted to the main thread
		// run before the checks.
		ShadowLooper.idleMainLooper();
		Bitmap decoded = BitmapFactory.decodeFile(thumb.getPath());
		assertNotNull(decoded);
		assertEquals(32, decoded.getWidth());
		assertFalse("empty legacy folder removed", legacyDir.exists());
	}

	@Test
	public void mainMenuDeletesLeftoverCopy() throws Exception {
		// the input copy deleted on return from the editor: MainMenuTest.returnFromEditorOffersTheFullVersion
		File leftover = StorageDirs.getLeftoverFile(app);
		write(leftover, new byte[] {1});
		// Starting the main activity is enough for the leftover copy to be deleted; no further
		// action is taken.
		Robolectric.buildActivity(LoopVideoEditor.class).setup();
		ShadowLooper.idleMainLooper();
		assertFalse(leftover.exists());
	}

	@Test
	public void galleryFooterSharesTheApp() throws Exception {
		// A thumbnail is put in place before the gallery starts.
		TestEnv.thumb(app, "video_20240101.jpg");
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
		ShadowLooper.idleMainLooper();

		gallery.findViewById(AppResources.IdResources.gallery_footer_share).performClick();
		Intent chooser = shadowOf(gallery).getNextStartedActivity();
		// The share click wraps a plain-text ACTION_SEND in a chooser, and the text includes the
		// Play Store link built from the package name.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=" + app.getPackageName()));
	}
}
