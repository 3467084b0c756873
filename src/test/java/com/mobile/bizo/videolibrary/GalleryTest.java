/*
 * Tests GalleryActivity, which lists the videos the app made from two sources. Some are rows in a
 * media store, which is TestMediaStore registered under MediaStore.AUTHORITY in setUp. Others are
 * files in StorageDirs' videos dir, and each video is paired with a thumb of the same base name.
 * open() sets the gallery up and idles the looper. click() performs an item click and returns the
 * intent started for a result, or null when nothing was started, as when a dialog is shown
 * instead.
 */
package com.mobile.bizo.videolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.mobile.bizo.loop.LoopEditorTask;
import com.mobile.bizo.loop.LoopType;
import com.mobile.bizo.loop.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The gallery of made videos (jobs 43, 44). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class GalleryTest {
	private final VideoLibraryApp app = (VideoLibraryApp) RuntimeEnvironment.getApplication();
	private TestMediaStore mediaStore;

	@Before
	public void setUp() {
		// Registering TestMediaStore under the media-store authority makes the app's content
		// resolver calls on MediaStore URIs reach it.
		mediaStore = Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
	}

	private GalleryActivity open() {
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, new Intent(app, GalleryActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return gallery;
	}

	private String title(GalleryActivity gallery, int position) {
		// The view is built fresh for the position rather than taken from the grid's children, so
		// a title can be read without laying out the grid.
		return ((TextView) gallery.adapter.getView(position, null, gallery.gridView)
				.findViewById(AppResources.IdResources.gallery_item_title)).getText().toString();
	}

	private Intent click(GalleryActivity gallery, int position) {
		gallery.gridView.performItemClick(null, position, 0);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult started = shadowOf(gallery).getNextStartedActivityForResult();
		return started == null ? null : started.intent;
	}

	@Test
	public void listsVideosNewestFirstAndOpensPlayer() throws Exception {
		// The older video was saved through the media store, the newer one lies in the videos dir.
		TestEnv.thumb(app, "video_2024-01-01T10.00.00.jpg");
		ContentValues row = new ContentValues();
		row.put(MediaStore.Video.Media.DISPLAY_NAME, "video_2024-01-01T10.00.00.mp4");
		row.put(MediaStore.Video.Media.RELATIVE_PATH, app.getOutputFilePath());
		// The row's RELATIVE_PATH is the app's output path, which places the row among the app's
		// own videos.
		Uri saved = app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
		File newThumb = TestEnv.thumb(app, "video_2024-03-05T10.00.00.jpg");
		File newVideo = TestEnv.clip(StorageDirs.getVideosDir(app), "video_2024-03-05T10.00.00.mp4");

		GalleryActivity gallery = open();
		assertEquals(2, gallery.adapter.getCount());
		// Titles are the date part of each file name, with the newest first.
		assertEquals("2024-03-05", title(gallery, 0));
		assertEquals("2024-01-01", title(gallery, 1));

		Intent intent = click(gallery, 0);
		assertEquals(VideoPlayer.class.getName(), intent.getComponent().getClassName());
		assertEquals(Uri.fromFile(newVideo), intent.getParcelableExtra("videoUri"));
		assertEquals(newThumb.getPath(), intent.getStringExtra("thumbPath"));
		assertTrue(intent.getBooleanExtra("fromGallery", false));
		// For the media-store entry, the player receives the content URI that insert returned.
		assertEquals(saved, click(gallery, 1).getParcelableExtra("videoUri"));

		// The player deleted the newer video: the gallery reloads on return.
		newVideo.delete();
		newThumb.delete();
		// Returning with RESULT_OK makes the gallery reload, and the deleted pair drops out.
		shadowOf(gallery).receiveResult(intent, Activity.RESULT_OK, null);
		assertEquals(1, gallery.adapter.getCount());
	}

	/** A loop the app made is a media-store video: opened from the gallery, it plays. */
	@Test
	public void madeLoopOpensFromTheGalleryAndPlays() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TestEnv.installFFmpeg(app);
		File clip = new File(app.getCacheDir(), "clip.mp4");
		// Writes a 2 s 160x120 test pattern from ffmpeg's lavfi source as the input clip.
		TestEnv.ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=25:duration=2", clip.getPath());
		boolean[] done = new boolean[1];
		EditorTask task = new LoopEditorTask(activity, clip, 0, 1500, 2000, new Point(160, 120), 0, LoopType.STANDARD, 0, FFmpegManager.Filter.NONE, false, null, false);
		task.setListener(new EditorTask.ProcessListener() {
			@Override
			public void onCompleted(Uri finalUri, boolean storedInternally, File thumbFile, Object data) {
				done[0] = true;
			}

			@Override
			public void onFailed(Object data) {
			}
		});
		task.execute();
		// waitFor drives the main looper until onCompleted runs; onFailed leaves done false, so a
		// failure ends in waitFor's one-minute timeout.
		TestEnv.waitFor(() -> done[0]);

		Intent intent = click(open(), 0);
		// The made loop was stored through the media store, so its URI carries that authority.
		assertEquals(MediaStore.AUTHORITY, ((Uri) intent.getParcelableExtra("videoUri")).getAuthority());
		VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
		TestEnv.waitFor(() -> player.exoPlayer.getPlaybackState() == Player.STATE_READY);
		// The played loop lasts 11.3 s, give or take 0.3 s, far longer than the 2 s source.
		assertEquals(11300, player.getDuration(), 300);
	}

	@Test
	public void missingVideoOffersToRemoveItsThumb() throws Exception {
		TestEnv.thumb(app, "video_2024-01-01T10.00.00.jpg");
		TestEnv.clip(StorageDirs.getVideosDir(app), "video_2024-01-01T10.00.00.mp4");
		// A thumb with no video beside it, newer than the other, so it sits at position 0.
		File orphan = TestEnv.thumb(app, "video_2024-02-02T10.00.00.jpg");
		GalleryActivity gallery = open();

		click(gallery, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The positive button removes the orphan thumb, and the gallery reloads with the one
		// remaining item.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(orphan.exists());
		assertEquals(1, gallery.adapter.getCount());
		assertEquals("2024-01-01", title(gallery, 0));
	}

	@Test
	public void emptyGalleryClosesWithMessage() {
		GalleryActivity gallery = open();
		// With nothing to list, the gallery finishes at once and shows a toast built from the
		// message and its two hints.
		assertTrue(gallery.isFinishing());
		assertEquals(app.getString(AppResources.StringResources.gallery_empty_message,
				app.getString(AppResources.StringResources.gallery_empty_hint_first),
				app.getString(AppResources.StringResources.gallery_empty_hint_second)), ShadowToast.getTextOfLatestToast());
	}
}
