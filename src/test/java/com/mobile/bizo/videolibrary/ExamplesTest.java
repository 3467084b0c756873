/*
 * Exercises UsersContentActivity, the examples screen, and UsersContentDbManager, the store behind
 * it. Each test gets its items in one of three ways. They are put straight into the database with
 * replaceVideos, or downloaded from the local server when LoopVideoEditor is set up, or taken from
 * the built-in list when nothing is stored. open() runs setup and drains the main looper so the
 * adapter is filled before it is read. shownIds then reads the adapter's video ids in display
 * order.
 */
package com.mobile.bizo.videolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.mobile.bizo.loop.LoopVideoEditor;
import com.mobile.bizo.loop.TestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The examples screen (jobs 45-47) and the users' content it lists, downloaded from the maker's server. */
@RunWith(RobolectricTestRunner.class)
public class ExamplesTest {
	private final VideoLibraryApp app = (VideoLibraryApp) RuntimeEnvironment.getApplication();

	private UsersContentActivity open() {
		UsersContentActivity activity = Robolectric.buildActivity(UsersContentActivity.class,
				new Intent(app, UsersContentActivity.class)).setup().get();
		// Idling runs the work that setup posted to the main looper, so the list is loaded before
		// the caller inspects it.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private List<String> shownIds(UsersContentActivity activity) {
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < activity.adapter.getCount(); i++) {
			// getUserItemFromAdapterItem gives null for an ad cell, which would make the next line
			// throw, so shownIds is only used on lists without ad cells.
			UsersContentActivity.ListItem item = activity.adapter.getUserItemFromAdapterItem(activity.adapter.getItem(i));
			ids.add(item.video.getVideoId());
		}
		return ids;
	}

	/**
	 * Only id, views, popularity, date, premium and trick flags vary between tests; the other
	 * constructor arguments are fixed, with the title derived from the id.
	 */
	private static ExtraItem item(String id, int views, boolean popular, String date, boolean premium, boolean trick) {
		return new ExtraItem(id, "sub", "Title " + id, "", views, popular, date, premium, trick);
	}

	@Test
	public void withoutDownloadedContentShowsBuiltInExamples() throws Exception {
		UsersContentActivity activity = open();
		// Nothing was downloaded yet (the menu does that) and the screen's own example refresh has no address.
		TestEnv.waitFor(() -> !app.getExamplesConfigManager().isDownloadInProgress());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("nswYe2x4vio", "P7njogh0_xg", "g9bG-w3n6H0", "_e6JTejdQHE", "_wDV5Hoa1BA"), shownIds(activity));
		// The toggle layout is hidden with only built-in examples and visible once downloaded
		// content is stored, as the next test checks.
		assertEquals(View.GONE, activity.toggleLayout.getVisibility());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuDownloadsExamplesThatTheScreenSortsAndFilters() throws Exception {
		// the menu refreshes the examples from the maker's server (its stand-in on this machine)
		Robolectric.buildActivity(LoopVideoEditor.class).setup();
		// Three stored videos mean the menu's download finished and was saved; queryVideos(false,
		// false) is the unfiltered query, which also returns trick items.
		TestEnv.waitFor(() -> app.getUsersContentDbManager().queryVideos(false, false).size() == 3);

		UsersContentActivity activity = open();
		assertEquals(View.VISIBLE, activity.toggleLayout.getVisibility());
		// most popular first: the popular one before more views; the trick is hidden
		assertEquals(Arrays.asList("sampleA0001", "sampleB0002"), shownIds(activity));
		for (ExtraItem video : activity.videos) {
			// Exactly sampleB0002 must be locked, and every other listed video must be open.
			assertEquals(video.getVideoId().equals("sampleB0002"), UsersContentActivity.isVideoLocked(activity, video));
		}
		// the replaced list's thumbnails, loaded from the server, are let go
		ImageView thumb = activity.gridView.getChildAt(0).findViewById(R.id.item_thumb);
		TestEnv.waitFor(() -> thumb.getDrawable() != null);
		// The trick button switches the list to the trick item, which was hidden before.
		activity.trickButton.performClick();
		assertEquals(Arrays.asList("sampleC0003"), shownIds(activity));
		// A null drawable shows that the old cell's image was released when the list changed.
		assertNull(thumb.getDrawable());
	}

	@Test
	public void mostRecentKeepsPopularFirstAndOutlivesRecreation() {
		// Each item wins on one key: old has the most views, new the latest date, pop is popular
		// but oldest and least viewed.
		app.getUsersContentDbManager().replaceVideos(Arrays.asList(item("old", 900, false, "2020-01-01 10:00:00", false, false),
				item("new", 5, false, "2023-01-01 10:00:00", false, false), item("pop", 1, true, "2019-01-01 10:00:00", false, false)));
		ActivityController<UsersContentActivity> controller = Robolectric.buildActivity(UsersContentActivity.class,
				new Intent(app, UsersContentActivity.class)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// Default order puts popular first, then more views: 900 before 5.
		assertEquals(Arrays.asList("pop", "old", "new"), shownIds(controller.get()));
		// Spinner position 1 sorts by date, yet pop stays first; then 2023 comes before 2020.
		controller.get().sortSpinner.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("pop", "new", "old"), shownIds(controller.get()));
		// recreate destroys and rebuilds the activity, so the chosen sort must come back from the
		// saved state.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, controller.get().sortSpinner.getSelectedItemPosition());
		assertEquals(Arrays.asList("pop", "new", "old"), shownIds(controller.get()));
	}

	@Test
	public void unfilledNativeAdCellsTakeTheSizeOfAVideoCell() throws Exception {
		// the app's entry in the downloaded native-ads config allows it two ads
		SharedPreferences prefs = app.getSharedPreferences("native_ads_preferences", 0);
		app.getNativeAdsManager();
		// getNativeAdsManager starts downloading the native-ads config; the test waits until it is
		// stored before overwriting it, so the download cannot replace the test's value
		// afterwards.
		TestEnv.waitFor(() -> prefs.contains("data"));
		prefs.edit().putString("data", "{\"" + app.getPackageName() + "\":{\"max_ads\":\"2\"}}").commit();
		List<ExtraItem> examples = new ArrayList<>();
		for (int i = 0; i < 12; i++) {
			examples.add(item("v" + i, i, false, "2022-01-01 10:00:00", false, false));
		}
		app.getUsersContentDbManager().replaceVideos(examples);
		UsersContentActivity activity = open();

		int columns = activity.gridView.getNumColumns();
		int cellHeight = activity.computeThumbSize().y;
		// Twelve videos plus two ad cells give 14 grid children.
		assertEquals(14, activity.gridView.getChildCount());
		for (int i = 0; i < 14; i++) {
			View cell = activity.gridView.getChildAt(i);
			// Only adapter positions 2 and 9 are ad cells with no user item.
			assertEquals(i == 2 || i == 9, activity.adapter.getUserItemFromAdapterItem(activity.adapter.getItem(i)) == null);
			assertEquals(cellHeight, cell.getHeight());
			// From the second row on, each cell must begin at or below the bottom of the cell one
			// row up, so no row overlaps the row above it.
			if (i >= columns) {
				assertTrue(cell.getTop() >= activity.gridView.getChildAt(i - columns).getBottom());
			}
		}
	}

	@Test
	public void storedContentIsReplacedAndFiltered() {
		UsersContentDbManager db = app.getUsersContentDbManager();
		// Four new items return 4. The same list with b changed and d added returns 1, so the
		// changed row b is not counted.
		assertEquals(4, db.replaceVideos(Arrays.asList(item("a", 100, false, "2021-01-01 10:00:00", false, false),
				item("b", 5, true, "2020-01-01 10:00:00", false, false), item("c", 500, false, "2022-01-01 10:00:00", false, false),
				item("t", 1, false, "2023-01-01 10:00:00", false, true))));
		assertEquals(1, db.replaceVideos(Arrays.asList(item("a", 100, false, "2021-01-01 10:00:00", false, false),
				item("b", 5, true, "2020-01-01 10:00:00", true, false), item("c", 500, false, "2022-01-01 10:00:00", false, false),
				item("t", 1, false, "2023-01-01 10:00:00", false, true), item("d", 0, false, "2019-01-01 10:00:00", false, false))));
		List<String> ids = new ArrayList<>();
		for (ExtraItem video : db.queryVideos(false, false)) {
			ids.add(video.getVideoId());
		}
		// The unfiltered query orders by date, newest first: 2023, 2022, 2021, 2020, 2019. This
		// holds even for the popular b and the trick t.
		assertEquals(Arrays.asList("t", "c", "a", "b", "d"), ids);
		assertEquals("b", db.queryVideos(true, true).get(0).getVideoId());
		assertEquals(1, db.queryVideos(false, true).size());
	}

	@Test
	public void opensExampleInYoutubePlayerOrBrowser() {
		TestEnv.addActivity(new ComponentName("com.google.android.youtube", "com.google.android.youtube.api.StandalonePlayerActivity"),
				"com.google.android.youtube.api.StandalonePlayerActivity.START", null);
		// Registers activities for the player app's start action and for http view intents, so the
		// screen's startActivity calls resolve.
		TestEnv.addActivity(new ComponentName("com.example.browser", "com.example.browser.Browse"), Intent.ACTION_VIEW, "http");
		UsersContentActivity activity = open();

		activity.gridView.performItemClick(null, 0, 0);
		// The player is started for a result, which is how the screen learns that playback failed.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("nswYe2x4vio", started.intent.getStringExtra("video_id"));
		assertEquals("TODO", started.intent.getStringExtra("developer_key"));
		// The player gives up: the video opens in the browser instead.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertEquals(Uri.parse("http://www.youtube.com/watch?v=nswYe2x4vio"), shadowOf(activity).getNextStartedActivity().getData());

		// With no active network the click stops at a toast and starts nothing.
		shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		activity.gridView.performItemClick(null, 1, 0);
		assertEquals(app.getString(R.string.preview_no_internetconnection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void premiumExampleIsUnlockedByTheRewardedAd() {
		// the main menu, which opens the examples, has initialised AdMob in this process
		BaseActivity.admobInitStatus = BaseActivity.AdmobInitStatus.INIT_DONE;
		app.getUsersContentDbManager().replaceVideos(Arrays.asList(item("p", 9, true, "2022-01-01 10:00:00", true, false)));
		UsersContentActivity activity = open();
		assertTrue(UsersContentActivity.isVideoLocked(activity, activity.videos.get(0)));
		activity.gridView.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(offer.isShowing());
		// A locked item shows the offer dialog instead of starting the player.
		assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());

		// the offer's third button plays the rewarded ad, which unlocks this example
		offer.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.example_unlocked), ShadowToast.getTextOfLatestToast());
		assertFalse(UsersContentActivity.isVideoLocked(activity, activity.videos.get(0)));
		// Once unlocked, the click goes on to open the video; no player or browser is registered
		// in this test, so the failure toast appears.
		activity.gridView.performItemClick(null, 0, 0);
		assertEquals(app.getString(R.string.failed_to_browse_or_need_internet_browse), ShadowToast.getTextOfLatestToast());
	}
}
