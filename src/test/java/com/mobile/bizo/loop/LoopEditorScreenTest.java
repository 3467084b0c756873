/*
 * Opens LoopFrameChooser with the app's own intent on a 4 s clip that ffmpeg generates before each
 * test. It then works the screen through clicks, touch events and dialog buttons: the loop range
 * bar, the looping preview, the options dialog with HD, loop type, filter and music, and the save
 * task with its cancel, failure and result paths. After each action the tests idle the main looper
 * so posted work runs. They wait for the save task, which FrameChooser reports through static
 * methods, and tearDown cancels any task left so none carries into the next test.
 */
package com.mobile.bizo.loop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;

import com.mobile.bizo.videolibrary.BaseActivity;
import com.mobile.bizo.videolibrary.FFmpegManager;
import com.mobile.bizo.videolibrary.FrameChooser;
import com.mobile.bizo.videolibrary.ManagedDialogs;
import com.mobile.bizo.videolibrary.RangeSeekBar;
import com.mobile.bizo.videolibrary.TestMediaStore;
import com.mobile.bizo.videolibrary.UsageStore;
import com.mobile.bizo.videolibrary.VideoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

/** The loop editor as the main menu opens it: range, preview, options, processing, cancel, failure, result, exit. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class LoopEditorScreenTest {
	private Application app;
	/**
	 * Set by open(); tests use it to re-create the editor.
	 */
	private ActivityController<LoopFrameChooser> controller;
	/**
	 * Regenerated in setUp; some tests delete or overwrite it.
	 */
	private File clip;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestEnv.installFFmpeg(app);
		clip = new File(app.getCacheDir(), "input.mp4");
		// A test pattern at 320x240 and 25 fps with a 440 Hz tone, 4 s each; -shortest ends the
		// file at the shorter stream.
		TestEnv.ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=4", "-f", "lavfi", "-i", "sine=frequency=440:duration=4",
				"-c:v", "mpeg4", "-c:a", "aac", "-shortest", clip.getAbsolutePath());
		// the device's decoder reports the clip's length to the preview
		ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
		// the main menu, which opens the editor, has initialised AdMob in this process
		ReflectionHelpers.setStaticField(BaseActivity.class, "admobInitStatus", BaseActivity.AdmobInitStatus.INIT_DONE);
	}

	@After
	public void tearDown() throws Exception {
		// Stops a save a test left running and waits for it, since the task's state is static and
		// would reach the next test.
		FrameChooser.cancelSaveTask();
		waitForSaveEnd();
	}

	private LoopFrameChooser open(int durationMs) {
		return open(durationMs, 320, 240);
	}

	/**
	 * Fills the extras the editor reads: the clip as both source and original source, duration,
	 * size and no rotation. A duration of 0 or a missing clip makes the editor finish at once. The
	 * controller is kept for re-creation.
	 */
	private LoopFrameChooser open(int durationMs, int width, int height) {
		Intent intent = ((LoopApp) app).createFrameChooserIntent();
		intent.putExtra(FrameChooser.SOURCE_VIDEO_EXTRA, clip.getAbsolutePath());
		intent.putExtra(FrameChooser.ORG_SOURCE_VIDEO_EXTRA, clip.getAbsolutePath());
		intent.putExtra(FrameChooser.DURATION_MS_EXTRA, durationMs);
		intent.putExtra(FrameChooser.WIDTH_EXTRA, width);
		intent.putExtra(FrameChooser.HEIGHT_EXTRA, height);
		intent.putExtra(FrameChooser.ROTATION_EXTRA, 0);
		controller = Robolectric.buildActivity(LoopFrameChooser.class, intent).setup();
		ShadowLooper.idleMainLooper();
		return controller.get();
	}

	/**
	 * Fails if the view has no click listener, since performClick then returns false. Returns the
	 * newest dialog, which is the one the click opened, or the earlier newest one if it opened
	 * none.
	 */
	private static Dialog click(View view) {
		assertTrue(view.performClick());
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getLatestDialog();
	}

	private static void waitForSaveEnd() throws InterruptedException {
		// The save runs off the main thread; this waits until FrameChooser reports no save
		// running.
		TestEnv.waitFor(() -> !FrameChooser.isSaveTaskRunning());
	}

	private static boolean visible(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Maps positions from 0 to 1 onto the bar's width less 12 dp at each end, then sends down, one
	 * move halfway and up at the bar's vertical middle. On a 1000 px bar at density 1, r is 12 and
	 * 0.375 gives 12 + 0.375 * 976 = 378 px.
	 */
	private static void drag(RangeSeekBar<?> bar, double fromNorm, double toNorm) {
		float r = 12 * bar.getResources().getDisplayMetrics().density;
		float y = bar.getHeight() / 2f;
		float from = (float) (r + fromNorm * (bar.getWidth() - 2 * r));
		float to = (float) (r + toNorm * (bar.getWidth() - 2 * r));
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void editorOpensOnTheCopiedClipWithFirstLoopSelected() {
		LoopFrameChooser activity = open(4000);
		assertFalse(activity.isFinishing());
		// The range bar is found by this fixed id; the next line checks that it sits in the
		// seek-bar container.
		RangeSeekBar<?> bar = activity.findViewById(123456);
		assertEquals(activity.findViewById(R.id.chooser_seekBarContainer), bar.getParent());
		assertEquals(0, bar.getSelectedMinValue());
		// The first loop selected is 0 to 1500 ms of the 4000 ms clip.
		assertEquals(1500, bar.getSelectedMaxValue());
		assertTrue(visible(activity, R.id.chooser_previewVideo_ext));
		assertTrue(visible(activity, R.id.chooser_framePreviewContainer));
		assertFalse(visible(activity, R.id.chooser_videoPreviewContainer));
		// 4000 is the duration given to the metadata shadow in setUp.
		assertEquals(4000, activity.previewVideo.getDuration());
	}

	@Test
	public void editorClosesOnMissingSourceOrBadDuration() {
		// A duration of 0 closes the editor with the duration error.
		LoopFrameChooser activity = open(0);
		assertTrue(activity.isFinishing());
		assertTrue(ShadowToast.showedToast(app.getString(R.string.video_duration_error)));

		assertTrue(clip.delete());
		// With the clip deleted, a valid duration still closes the editor, now with the
		// missing-source message.
		activity = open(4000);
		assertTrue(activity.isFinishing());
		assertTrue(ShadowToast.showedToast(app.getString(R.string.source_video_missing)));
	}

	@Test
	public void draggingKeepsTheLoopBetween1500And2500Ms() {
		LoopFrameChooser activity = open(4000);
		RangeSeekBar<?> bar = activity.findViewById(123456);
		assertTrue(bar.getWidth() > 100);

		// the end dragged to the clip's end: the start follows to keep 2.5 s
		drag(bar, 0.375, 1.0);
		// 0.375 of 4000 ms is 1500, where the end thumb sat; dragging it to 4000 moves the start
		// to 4000 - 2500 = 1500.
		assertEquals(1500, bar.getSelectedMinValue());
		assertEquals(4000, bar.getSelectedMaxValue());
		// The preview seeks to the thumb just dragged, here the end.
		assertEquals(4000, activity.previewVideo.getCurrentPosition());

		// the start dragged close to the end: it is pulled back to keep 1.5 s
		drag(bar, 0.375, 0.95);
		// The start thumb at 1500 ms is dragged to 0.95, which is 3800 ms, 200 ms from the end; it
		// is set to 4000 - 1500 = 2500 instead.
		assertEquals(2500, bar.getSelectedMinValue());
		assertEquals(4000, bar.getSelectedMaxValue());
		assertEquals(2500, activity.previewVideo.getCurrentPosition());

		// the end moved off the clip's end, then the start dragged near it: the end cannot move
		// 1.5 s out, so the start is pulled back
		drag(bar, 1.0, 0.95);
		// The first drag takes the end to 3800 ms, which pulls the start to 3800 - 1500 = 2300, or
		// 0.575. Dragging the start to 0.9, 3600 ms, would need the end at 5100, past the clip, so
		// the start goes back to 2300.
		drag(bar, 0.575, 0.9);
		assertEquals(2300, bar.getSelectedMinValue());
		assertEquals(3800, bar.getSelectedMaxValue());
		// The activity's own field matches the bar, so the range reached the activity and not only
		// the view.
		assertEquals(3800, (int) ReflectionHelpers.getField(activity, "endTimeMs"));

		// a re-created editor keeps the range
		bar = controller.recreate().get().findViewById(123456);
		assertEquals(2300, bar.getSelectedMinValue());
		assertEquals(3800, bar.getSelectedMaxValue());
	}

	@Test
	public void previewPlaysTheSelectedRangeInALoop() {
		LoopFrameChooser activity = open(4000);
		View play = activity.findViewById(R.id.chooser_play);
		assertEquals(View.VISIBLE, play.getVisibility());

		// The click goes to the container around the play icon, and the icon hides while playing.
		activity.findViewById(R.id.chooser_play_container).performClick();
		assertTrue(activity.previewVideo.isPlaying());
		assertEquals(View.INVISIBLE, play.getVisibility());
		// 1800 ms runs past the 1500 ms end of the range; back at 0 it has played about 300 ms,
		// hence the bound of 1000 below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
		// past the end (1500 ms) it went back to the start
		assertTrue(activity.previewVideo.isPlaying());
		assertTrue(activity.previewVideo.getCurrentPosition() < 1000);

		activity.findViewById(R.id.chooser_play_container).performClick();
		assertFalse(activity.previewVideo.isPlaying());
		assertEquals(View.VISIBLE, play.getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void optionsChosenBeforeSaveReachTheTaskAndCancelReturnsToRange() throws Exception {
		// an earlier rewarded ad unlocked HD for one save
		UsageStore.setHdAdUnlocked(app, true);
		LoopFrameChooser activity = open(4000);
		// The save button opens the options dialog instead of saving at once.
		Dialog options = click(activity.findViewById(R.id.chooser_saveButton));
		assertTrue(options instanceof LoopOptionsDialog);

		// With the HD unlock set, this tap turns HD on; the options data read later shows HD,
		// movie audio and preloop all set.
		click(options.findViewById(R.id.options_hd));
		click(options.findViewById(R.id.options_movie_audio));
		click(options.findViewById(R.id.options_include_preloop));
		assertTrue(((CheckedTextView) options.findViewById(R.id.options_include_preloop)).isChecked());

		AlertDialog types = (AlertDialog) click(options.findViewById(R.id.options_looptype));
		// The list has one row for each LoopType in enum order, so the row clicked is the wanted
		// type's ordinal.
		assertEquals(LoopType.values().length, types.getListView().getCount());
		shadowOf(types.getListView()).performItemClick(LoopType.BOOM.ordinal());
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(LoopType.BOOM.labelStringId), ((Button) options.findViewById(R.id.options_looptype)).getText().toString());
		ImageView icon = options.findViewById(R.id.options_looptype_icon);
		// The type's icon appears some time after the choice, so the test polls for it.
		TestEnv.waitFor(() -> icon.getDrawable() != null);

		AlertDialog filters = (AlertDialog) click(options.findViewById(R.id.options_filter));
		assertEquals(FFmpegManager.Filter.values().length, filters.getListView().getCount());
		shadowOf(filters.getListView()).performItemClick(FFmpegManager.Filter.SEPIA.ordinal());
		ShadowLooper.idleMainLooper();
		// Choosing a filter closes its list at once, while the music list waits for its OK button.
		assertFalse(filters.isShowing());

		// music: the list offers "no music", the two bundled tracks and the user's earlier track whose file is
		// left (two are gone); Browse picks a track from the device's documents
		File old = new File(app.getCacheDir(), "old.mp3");
		assertTrue(old.createNewFile());
		// Earlier tracks are stored under the keys "0", "1" and "2"; only the third file exists,
		// so four rows remain.
		app.getSharedPreferences("userMusic", 0).edit().putString("0", "/gone/a.mp3").putString("1", "/gone/b.mp3")
				.putString("2", old.getPath()).commit();
		AlertDialog music = (AlertDialog) click(options.findViewById(R.id.options_music));
		assertEquals(4, music.getListView().getCount());
		for (int row = 0; row < 3; row++) {
			// Each of the first three rows must stand out from the dialog's background, with a
			// TestEnv.contrast value above 100.
			assertTrue("row " + row + " readable", TestEnv.contrast(music.getWindow().getDecorView(), music.getListView().getChildAt(row)) > 100);
		}
		// The negative button is Browse; it starts a chooser that wraps the content request
		// checked below.
		click(music.getButton(AlertDialog.BUTTON_NEGATIVE));
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("audio/*", pick.getType());
		// The MediaPlayer shadow reports every source as 2000 ms long, with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		File tune = new File(app.getCacheDir(), "tune.mp3");
		TestEnv.ffmpeg("-f", "lavfi", "-i", "sine=frequency=660:duration=2", tune.getAbsolutePath());
		Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/tune.mp3");
		// The picked document is served by the content resolver shadow with the bytes of the
		// generated 2 s tone.
		shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(Files.readAllBytes(tune.toPath())));
		// The activity gets the chooser's result; the track is added as the fifth row and checked.
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
		ShadowLooper.idleMainLooper();
		ListView musicList = music.getListView();
		assertEquals(5, musicList.getCount());
		assertEquals(4, musicList.getCheckedItemPosition());
		// trying the tracks one after another (10 times a bundled one) leaves no file of the app's open; Robolectric's
		// asset manager itself keeps one descriptor for each asset opened
		int openFiles = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++) {
			// 1 + i % 4 cycles through rows 1 to 4, so each track is tried five times; the margin
			// of 20 leaves room only for the asset descriptors.
			shadowOf(musicList).performItemClick(1 + i % 4);
		}
		assertTrue(new File("/proc/self/fd").list().length <= openFiles + 20);
		click(music.getButton(AlertDialog.BUTTON_POSITIVE));

		// Reads back what the dialog stored, before the save changes it.
		LoopOptionsDialog.LoopOptionsData data = activity.getLoopOptionsData();
		assertTrue(data.hdEnabled);
		assertTrue(data.includeMovieAudio);
		assertTrue(data.includePreloop);
		assertEquals(LoopType.BOOM, data.loopType);
		assertEquals(FFmpegManager.Filter.SEPIA, data.filter);
		assertEquals("tune.mp3", data.musicFileEntry.getFile().getName());
		assertTrue(data.musicFileEntry.getFile().length() > 1000);

		click(options.findViewById(R.id.options_save));
		assertFalse(options.isShowing());
		// the processing screen, and the HD unlock is used up
		assertTrue(FrameChooser.isSaveTaskRunning());
		assertTrue(visible(activity, R.id.chooser_videoPreviewContainer));
		assertFalse(visible(activity, R.id.chooser_framePreviewContainer));
		assertFalse(UsageStore.isHdAdUnlocked(app));
		assertFalse(data.hdEnabled);
		// While saving no fullscreen ad is allowed, and the app still records the editor as open.
		assertFalse(activity.isFullscreenAdAllowed());
		assertTrue(((LoopApp) app).isFrameChooserOpen());

		// Back offers to cancel; yes stops the task and returns to choosing the range
		activity.onBackPressed();
		ShadowLooper.idleMainLooper();
		AlertDialog cancel = (AlertDialog) ShadowDialog.getLatestDialog();
		// The cancel dialog is told apart by its message text.
		assertEquals(app.getString(R.string.save_cancel_question), shadowOf(cancel).getMessage().toString());
		click(cancel.getButton(AlertDialog.BUTTON_POSITIVE));
		waitForSaveEnd();
		assertTrue(visible(activity, R.id.chooser_framePreviewContainer));
		assertFalse(visible(activity, R.id.chooser_videoPreviewContainer));
		assertFalse(activity.isFinishing());
		// No player was started, as the task was cancelled and did not finish.
		assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void declinedHdOfferLetsTheUserGoOnAndAFailedSaveSaysSo() throws Exception {
		LoopFrameChooser activity = open(4000);
		Dialog options = click(activity.findViewById(R.id.chooser_saveButton));
		// while a purchase runs, HD taps are ignored
		ReflectionHelpers.setField(activity, "purchaseFlowInProgress", true);
		// The ignored tap opened no dialog, so the newest dialog is still the options dialog.
		assertSame(options, click(options.findViewById(R.id.options_hd)));
		ReflectionHelpers.setField(activity, "purchaseFlowInProgress", false);
		// With the flag cleared, the same tap opens the HD offer.
		AlertDialog offer = (AlertDialog) click(options.findViewById(R.id.options_hd));
		assertTrue(offer.isShowing());
		// the rewarded ad is ready: the offer adds "watch an ad"; the user declines both
		assertTrue(shadowOf(offer).getMessage().toString().contains(app.getString(R.string.hd_ad_message)));
		assertTrue(app.getString(R.string.hd_ad_button).contentEquals(offer.getButton(AlertDialog.BUTTON_NEUTRAL).getText()));
		// Declining keeps the options dialog open with HD off.
		click(offer.getButton(AlertDialog.BUTTON_NEGATIVE));
		assertTrue(options.isShowing());
		assertFalse(activity.getLoopOptionsData().hdEnabled);
		// HD is switched on if the user buys after all
		assertTrue(activity.getLoopOptionsData().enableHDWhenProPurchased);

		// ffmpeg went missing from the install: the save fails and the dialog points to a reinstall
		app.getApplicationInfo().nativeLibraryDir = Files.createTempDirectory("empty").toString();
		click(options.findViewById(R.id.options_save));
		waitForSaveEnd();
		AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(failed.isShowing());
		// startsWith, as the message may carry more after the reinstall hint.
		assertTrue(shadowOf(failed).getMessage().toString().startsWith(app.getString(R.string.process_failed_reinstall)));
		click(failed.getButton(AlertDialog.BUTTON_NEGATIVE));
		// The negative button of this dialog closes the editor.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void hdUnlockedByTheRewardedAdMakesTheNextSave1280x720() throws Exception {
		// a 1920x1080 clip, so that HD (1280x720) differs from the standard 960x540
		TestEnv.ffmpeg("-f", "lavfi", "-i", "testsrc=size=1920x1080:rate=5:duration=4", "-c:v", "mpeg4", clip.getAbsolutePath());
		// The test MediaStore keeps the row of the saved video, so its file path can be looked up
		// and probed.
		TestMediaStore mediaStore = Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
		LoopFrameChooser activity = open(4000, 1920, 1080);
		Dialog options = click(activity.findViewById(R.id.chooser_saveButton));
		AlertDialog offer = (AlertDialog) click(options.findViewById(R.id.options_hd));
		// The neutral button is the ad choice; here the unlock is granted at once and HD turns on.
		click(offer.getButton(AlertDialog.BUTTON_NEUTRAL));
		assertTrue(UsageStore.isHdAdUnlocked(app));
		assertTrue(activity.getLoopOptionsData().hdEnabled);

		click(options.findViewById(R.id.options_save));
		// the unlock covers this save only
		assertFalse(UsageStore.isHdAdUnlocked(app));
		assertFalse(activity.getLoopOptionsData().hdEnabled);
		waitForSaveEnd();
		// The finished save starts the player with the saved video's URI, and the store's row
		// gives its file.
		Uri video = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra("videoUri");
		FFmpegManager.CommandResult probe = FFmpegManager.getMediaInfo(activity, mediaStore.find(video).getAsString(MediaStore.MediaColumns.DATA));
		FFmpegManager.ProbeInfo info = (FFmpegManager.ProbeInfo) probe.getData();
		// 1280x720 is the HD size the rewarded unlock allows for a 1920x1080 source.
		assertEquals(1280, info.videoInfo.width);
		assertEquals(720, info.videoInfo.height);
	}

	@Test
	public void failedSaveWithFFmpegPresentShowsPlainFailure() throws Exception {
		LoopFrameChooser activity = open(4000);
		Dialog options = click(activity.findViewById(R.id.chooser_saveButton));
		// The clip is deleted after the editor opened, so the save fails with ffmpeg present and
		// the plain failure text shows.
		assertTrue(clip.delete());
		click(options.findViewById(R.id.options_save));
		waitForSaveEnd();
		AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.process_failed), shadowOf(failed).getMessage().toString());
		click(failed.getButton(AlertDialog.BUTTON_POSITIVE));
		// The positive button of the failure dialog closes the editor.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void finishedSaveOpensThePlayerAndReturnsToTheRange() throws Exception {
		LoopFrameChooser activity = open(4000);
		Dialog options = click(activity.findViewById(R.id.chooser_saveButton));
		click(options.findViewById(R.id.options_save));
		waitForSaveEnd();
		ShadowActivity.IntentForResult player = shadowOf(activity).getNextStartedActivityForResult();
		assertNotNull(player);
		assertEquals(VideoPlayer.class.getName(), player.intent.getComponent().getClassName());
		// The player is started with frame choosing allowed.
		assertTrue(player.intent.getBooleanExtra(FrameChooser.ALLOW_FRAME_CHOOSING_EXTRA, false));
		Uri video = player.intent.getParcelableExtra("videoUri");
		assertNotNull(video);

		// Coming back from the player puts the editor on the range screen again, still open.
		shadowOf(activity).receiveResult(player.intent, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		assertTrue(visible(activity, R.id.chooser_framePreviewContainer));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void bundledTrackIsMixedIntoTheSavedLoop() throws Exception {
		TestMediaStore mediaStore = Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
		// Any track the player opens reports 3000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		LoopFrameChooser activity = open(4000);
		Dialog options = click(activity.findViewById(R.id.chooser_saveButton));
		AlertDialog music = (AlertDialog) click(options.findViewById(R.id.options_music));
		// Row 0 is no music, so row 1 is the first bundled track.
		shadowOf(music.getListView()).performItemClick(1);
		click(music.getButton(AlertDialog.BUTTON_POSITIVE));
		click(options.findViewById(R.id.options_save));
		waitForSaveEnd();

		// the saved loop's sound is the track's 523 Hz tone: two zero crossings a period
		Uri video = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra("videoUri");
		File raw = new File(app.getCacheDir(), "sound.raw");
		// Decodes the saved sound as mono 16-bit little-endian samples at 8000 Hz.
		TestEnv.ffmpeg("-i", mediaStore.find(video).getAsString(MediaStore.MediaColumns.DATA), "-map", "0:a", "-ac", "1", "-ar", "8000", "-f", "s16le", raw.getPath());
		ByteBuffer samples = ByteBuffer.wrap(Files.readAllBytes(raw.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		int crossings = 0;
		// Counts sign changes between neighbouring samples; a tone of f Hz crosses zero 2f times a
		// second.
		for (short last = samples.getShort(), next; samples.remaining() > 1; last = next) {
			crossings += ((next = samples.getShort()) < 0) != (last < 0) ? 1 : 0;
		}
		// The file holds length / 2 samples, so the frequency is crossings / 2 / (samples / 8000)
		// = crossings * 4000 / samples. For 10 s, 10460 crossings over 80000 samples give 523, and
		// 25 Hz either side is allowed.
		assertEquals(523, crossings * 4000f / (raw.length() / 2), 25);
	}

	@Test
	public void backAsksBeforeLeavingTheEditor() {
		LoopFrameChooser activity = open(4000);
		activity.onBackPressed();
		ShadowLooper.idleMainLooper();
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		click(exit.getButton(AlertDialog.BUTTON_NEGATIVE));
		// The negative button keeps the editor open.
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		ShadowLooper.idleMainLooper();
		// The second Back shows the same dialog object again.
		assertTrue(exit.isShowing());
		click(exit.getButton(AlertDialog.BUTTON_POSITIVE));
		// The positive button leaves the editor.
		assertTrue(activity.isFinishing());
	}
}
