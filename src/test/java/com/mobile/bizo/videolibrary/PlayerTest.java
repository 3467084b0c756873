/*
 * Tests the video player screen under Robolectric, decoding real clips with ExoPlayer. Each test
 * goes through open(), which builds the player's intent the way the app does, sets the activity
 * up, and waits until the controls are attached, so the controller field holds the activity for
 * later recreate or teardown. The helpers find, tap and clickInControls drive the controls by
 * their visible text or by raw touches. Two shadows replace device behaviour: DeviceMediaScanner
 * answers every scan with a null Uri, and ManagedDialogs routes showDialog through
 * onCreateDialog(int, Bundle). The tests cover playback and the controls, sharing, deleting, other
 * player apps, saving to the media store, feedback and the end-of-video ad.
 */
package com.mobile.bizo.videolibrary;

import static com.mobile.bizo.loop.TestEnv.clip;
import static com.mobile.bizo.loop.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.exoplayer2.Player;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import com.mobile.bizo.loop.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

/** The player screen (jobs 36-41) with a real clip decoded by ExoPlayer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { PlayerTest.DeviceMediaScanner.class, ManagedDialogs.class })
public class PlayerTest {
	/** The device's scanner answers every scan; a file it does not index gets a null Uri. */
	@Implements(MediaScannerConnection.class)
	public static class DeviceMediaScanner {
		/**
		 * Calls back once per path, in array order, always with a null Uri. An empty paths array
		 * produces no callbacks.
		 */
		@Implementation
		protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
				MediaScannerConnection.OnScanCompletedListener callback) {
			if (callback != null) {
				for (String path : paths) {
					callback.onScanCompleted(path, null);
				}
			}
		}
	}

	// The cast throws if the test application is not a VideoLibraryApp, so createVideoPlayerIntent
	// and the other app calls below depend on it.
	private final VideoLibraryApp app = (VideoLibraryApp) RuntimeEnvironment.getApplication();
	// Set by open() and reused by the tests for recreate, pause, stop and destroy, so open() must
	// run before any of those.
	private ActivityController<VideoPlayer> controller;

	@Before
	public void setUp() {
		// Each test gets new storage dirs, but FileProvider keeps the first test's roots in a static cache.
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
		// the main menu, which opens the player, has initialised AdMob in this process
		BaseActivity.admobInitStatus = BaseActivity.AdmobInitStatus.INIT_DONE;
	}

	/** Opens the player as FrameChooser does and waits until ExoPlayer is ready and the controls are attached. */
	private VideoPlayer open(Uri uri, boolean internal, String thumb) throws InterruptedException {
		// Uses the same intent factory and extras helper as the app, so the player reads its
		// extras exactly as it does in real use.
		Intent intent = app.createVideoPlayerIntent();
		VideoPlayer.putVideoExtras(intent, uri, internal, thumb);
		controller = Robolectric.buildActivity(VideoPlayer.class, intent).setup();
		VideoPlayer player = controller.get();
		// setup() returns before the controls view is attached, so the method polls until it has a
		// parent.
		waitFor(() -> player.controllerView.getParent() != null);
		return player;
	}

	// Searches depth-first in child order and returns the first TextView whose whole text equals
	// the given text, or null if none does. For example, searching for "Share" skips a TextView
	// reading "Share video". A null result makes clickInControls throw.
	static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	// Sends only ACTION_DOWN at (1, 1), with no ACTION_UP. In playsVideoAndControlsWork each such
	// event toggles whether the controls are showing.
	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	private void clickInControls(VideoPlayer player, String text) {
		find(player.controllerView, text).performClick();
		// Idling the main looper runs any work the click posted before the caller checks its
		// effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsVideoAndControlsWork() throws Exception {
		VideoPlayer player = open(Uri.fromFile(clip(StorageDirs.getVideosDir(app), "video_play.mp4")), false, null);
		// Playback first runs the clip to its end. Only after that does the play button show, and
		// the test needs it.
		waitFor(() -> player.exoPlayer.getPlaybackState() == Player.STATE_ENDED);
		assertEquals(1000, player.getDuration());
		View play = player.findViewById(AppResources.IdResources.player_play_button);
		assertEquals(View.VISIBLE, play.getVisibility());

		play.performClick();
		assertTrue(player.exoPlayer.getPlayWhenReady());
		assertEquals(View.GONE, play.getVisibility());
		assertTrue(player.controllerView.isShowing());
		// The first tap hides the showing controls and the second tap shows them again.
		tap(player.playerContainer);
		assertFalse(player.controllerView.isShowing());
		tap(player.playerContainer);
		assertTrue(player.controllerView.isShowing());
		waitFor(() -> player.exoPlayer.getPlaybackState() == Player.STATE_ENDED);

		clickInControls(player, "More");
		assertTrue(player.controllerView.isMoreOpened());
		// recreate() makes a new activity instance, so the test waits for its controls again. The
		// "More" panel must stay open across the recreation.
		controller.recreate();
		VideoPlayer recreated = controller.get();
		waitFor(() -> recreated.controllerView.getParent() != null);
		assertTrue(recreated.controllerView.isMoreOpened());
	}

	@Test
	public void leavingBeforeTheEndStopsWaitingForIt() throws Exception {
		File video = new File(StorageDirs.getVideosDir(app), "video_long.mp4");
		TestEnv.ffmpeg("-f", "lavfi", "-i", "color=c=blue:size=64x64:rate=10:duration=10", "-pix_fmt", "yuv420p", video.getPath());
		VideoPlayer player = open(Uri.fromFile(video), false, null);
		// until the last 8 s, it looks each second whether the end is near
		waitFor(() -> player.handler.hasMessages(0));
		// Destroying the player must leave no message with what 0 queued on its handler.
		controller.pause().stop().destroy();
		assertFalse(player.handler.hasMessages(0));
	}

	@Test
	public void sharesThroughFileProviderOrOpensStore() throws Exception {
		File video = clip(StorageDirs.getVideosDir(app), "video_share.mp4");
		VideoPlayer player = open(Uri.fromFile(video), false, null);
		clickInControls(player, "Share");
		// Share starts a chooser for a result. The wrapped send intent must carry a content Uri
		// from the app's share provider, not the file Uri.
		Intent chooser = shadowOf(player).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(app.getPackageName() + ".shareprovider", shared.getAuthority());
		assertTrue(shared.getPath().endsWith("/" + video.getName()));

		// The YouTube button is expected to open the YouTube store page.
		clickInControls(player, "YouTube");
		Intent market = shadowOf(player).getNextStartedActivity();
		assertEquals("market://details?id=com.google.android.youtube", market.getDataString());
	}

	@Test
	public void deletesVideoAndThumb() throws Exception {
		File video = clip(StorageDirs.getVideosDir(app), "video_delete.mp4");
		File thumb = new File(StorageDirs.getThumbsDir(app), "video_delete.png");
		// A one-byte thumb is enough, because only its deletion is checked.
		Files.write(thumb.toPath(), new byte[] { 1 });
		VideoPlayer player = open(Uri.fromFile(video), false, thumb.getPath());
		clickInControls(player, "Delete");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(video.exists());
		assertFalse(thumb.exists());
		assertTrue(player.isFinishing());
	}

	@Test
	public void opensVideoInAnotherPlayerApp() throws Exception {
		ComponentName other = new ComponentName("com.example.player", "com.example.player.Play");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataType("video/*");
		filter.addDataScheme("file");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, filter);
		File video = clip(StorageDirs.getVideosDir(app), "video_other.mp4");
		VideoPlayer player = open(Uri.fromFile(video), false, null);

		player.controllerView.app0Button.performClick();
		Intent view = shadowOf(player).getNextStartedActivityForResult().intent;
		assertEquals("com.example.player", view.getPackage());
		assertEquals(app.getPackageName() + ".shareprovider", view.getData().getAuthority());
		// A result with code 0 must clear the remembered player package.
		shadowOf(player).receiveResult(view, 0, null);
		assertNull(player.lastPlayerAppPackage);

		// Uninstalled meanwhile: the app asks, and Yes opens the app's store page.
		shadowOf(app.getPackageManager()).removePackage("com.example.player");
		player.controllerView.app0Button.performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("market://details?id=com.example.player",
				shadowOf(player).getNextStartedActivityForResult().intent.getDataString());
	}

	@Test
	public void savesInternalVideoToGallery() throws Exception {
		// Registers TestMediaStore under the media store authority, so the save inserts its rows
		// there.
		TestMediaStore mediaStore = Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
		File video = clip(StorageDirs.getAppVideoDir(app), "video_internal.mp4");
		VideoPlayer player = open(Uri.fromFile(video), true, null);
		// The permission is granted from Android 10, so resuming starts the save at once.
		waitFor(() -> VideoPlayer.saveTask == null && !player.internalVideo);
		// After the save the internal file is gone and the player plays the media store's content
		// Uri instead.
		assertFalse(video.exists());
		assertEquals("content", player.videoUri.getScheme());
		assertEquals(View.GONE, player.findViewById(AppResources.IdResources.player_save_container).getVisibility());
		assertEquals(app.getOutputFilePath(), mediaStore.rows.get(0).getAsString(MediaStore.Video.Media.RELATIVE_PATH));
		assertEquals(0, (int) mediaStore.rows.get(0).getAsInteger(MediaStore.Video.Media.IS_PENDING));
		// The saved file's size must equal the length of the raw resource t1.
		assertEquals(Files.size(new File(mediaStore.rows.get(0).getAsString(MediaStore.MediaColumns.DATA)).toPath()),
				app.getResources().openRawResourceFd(R.raw.t1).getLength());

		// the device turned: the re-created player keeps the saved video and offers no second save
		VideoPlayer recreated = controller.recreate().get();
		// The recreated activity keeps the saved content Uri and does not offer the save again.
		assertEquals(player.videoUri, recreated.videoUri);
		assertEquals(View.GONE, recreated.findViewById(AppResources.IdResources.player_save_container).getVisibility());
	}

	@Test
	public void saveFailureShowsMessage() throws Exception {
		// The media store refuses the new entry: the save fails and the video stays internal.
		Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY).refuse = true;
		File video = clip(StorageDirs.getAppVideoDir(app), "video_unsaved.mp4");
		VideoPlayer player = open(Uri.fromFile(video), true, null);
		// The player waits until the static save task is cleared, whether the save succeeded or
		// failed.
		waitFor(() -> VideoPlayer.saveTask == null);
		assertTrue(player.internalVideo);
		assertTrue(video.exists());
		assertEquals(app.getString(AppResources.StringResources.save_video_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void feedbackLeadsToRating() throws Exception {
		// The remote config default turns the feedback panel on before the player opens.
		FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("player_feedback_enabled", true));
		VideoPlayer player = open(Uri.fromFile(clip(StorageDirs.getVideosDir(app), "video_feedback.mp4")), false, null);
		assertEquals(View.VISIBLE, player.feedbackContainer.getVisibility());
		player.goodFeedbackView.performClick();
		assertEquals(app.getString(AppResources.StringResources.feedback_good_reply), player.feedbackMessage.getText().toString());
		player.rateButton.performClick();
		// Tapping rate records that feedback was clicked and starts some activity.
		assertTrue(UsageStore.isPlayerFeedbackClicked(app));
		assertNotNull(shadowOf(player).getNextStartedActivity());
	}

	// Native graphics mode draws real pixels, so the countdown's contrast against the dialog can
	// be measured.
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void endOfVideoCountsDownToTheAdAndBackCloses() throws Exception {
		VideoPlayer player = open(Uri.fromFile(clip(StorageDirs.getVideosDir(app), "video_ads.mp4")), false, null);
		// After a save the player loads the app's AdMob interstitial; at the end a countdown leads to it.
		assertEquals(1, player.adManagers.size());
		waitFor(() -> player.playbackEnded);
		assertTrue(player.progressDialog.isShowing());
		// its number shows on the dialog
		View countdown = ((ViewGroup) player.progressDialog.findViewById(android.R.id.custom)).getChildAt(0);
		// A contrast above 100 is taken to mean the countdown number is actually visible on the
		// dialog.
		assertTrue(TestEnv.contrast(player.progressDialog.getWindow().getDecorView(), countdown) > 100);
		waitFor(() -> player.adShowed);
		// Once the ad has shown, idling runs the close handling that dismisses the countdown and
		// hides the controls.
		shadowOf(Looper.getMainLooper()).idle();
		// The ad closed: the countdown and the controls are gone, and the player stays open.
		assertFalse(player.progressDialog.isShowing());
		assertFalse(player.controllerView.isShowing());
		assertFalse(player.isFinishing());
		// With the ad already shown, back finishes the player at once.
		player.onBackPressed();
		assertTrue(player.isFinishing());
	}
}
