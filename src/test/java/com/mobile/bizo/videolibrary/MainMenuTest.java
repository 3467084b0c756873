package com.mobile.bizo.videolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingTestData;
import com.google.android.gms.ads.AdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mobile.bizo.ads.AdsWindowActivity;
import com.mobile.bizo.loop.LoopFrameChooser;
import com.mobile.bizo.loop.LoopVideoEditor;
import com.mobile.bizo.loop.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

/** Section B of jobs.md: the main menu (LoopVideoEditor), run as a user runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class MainMenuTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private ActivityController<LoopVideoEditor> controller;
	private VideoEditor menu;

	@Before
	public void freshProcess() {
		BaseActivity.admobInitStatus = BaseActivity.AdmobInitStatus.NOT_INITIALIZED;
		VideoEditor.pendingCopyRequest = null;
		VideoEditor.videoPickInProgress = false;
	}

	/** Opens the main menu as the launcher (or another app) does. */
	private void open(Intent intent) {
		controller = Robolectric.buildActivity(LoopVideoEditor.class, intent).setup();
		menu = controller.get();
		idleFor(2);
	}

	/** Opens the menu and answers the first-run age question. */
	private void startMenu(Intent intent) {
		open(intent);
		answer(R.string.lib_user_age_title, DialogInterface.BUTTON_POSITIVE);
	}

	private static AlertDialog latestAlert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Presses a button of the open dialog with this title (a progress dialog may be above it). */
	private void answer(int titleId, int button) {
		AlertDialog found = null;
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog instanceof AlertDialog && app.getString(titleId).equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
				found = (AlertDialog) dialog;
			}
		}
		assertNotNull(app.getString(titleId), found);
		found.getButton(button).performClick();
		idleFor(0);
	}

	private static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** A 1 s 64x48 clip made with ffmpeg; the app's ffmpeg is installed to read it. */
	private File makeClip() throws Exception {
		TestEnv.installFFmpeg(app);
		File clip = new File(app.getCacheDir(), "clip.mp4");
		TestEnv.ffmpeg("-f", "lavfi", "-i", "testsrc=size=64x48:rate=10", "-t", "1", "-pix_fmt", "yuv420p", clip.getAbsolutePath());
		return clip;
	}

	/** Waits while the copy task runs, until the menu starts a screen for a result. */
	private ShadowActivity.IntentForResult awaitStartedForResult() throws InterruptedException {
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		TestEnv.waitFor(() -> (started[0] = shadowOf(menu).getNextStartedActivityForResult()) != null);
		return started[0];
	}

	private void returnToMenu(Intent request, int resultCode, Intent data) {
		controller.pause().stop();
		shadowOf(menu).receiveResult(request, resultCode, data);
		controller.restart().resume();
		idleFor(0);
	}

	private ShadowActivity.IntentForResult pickFromSourceDialog(int buttonId) {
		menu.findViewById(R.id.videoSourceIcon).performClick();
		ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
		idleFor(0);
		return shadowOf(menu).getNextStartedActivityForResult();
	}

	private void assertEditorStarted(File clip, ShadowActivity.IntentForResult editor, String orgPath) throws Exception {
		assertEquals(new ComponentName(menu, LoopFrameChooser.class), editor.intent.getComponent());
		assertEquals(VideoEditor.REQUEST_CODE_EDITOR, editor.requestCode);
		File copy = StorageDirs.getInputVideoFile(menu);
		assertEquals(copy.getAbsolutePath(), editor.intent.getStringExtra("source_video_filepath"));
		assertTrue(Arrays.equals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(copy.toPath())));
		assertEquals(orgPath, editor.intent.getStringExtra("org_source_video_filepath"));
		assertEquals(1000, editor.intent.getIntExtra("video_duration_ms", -1));
		assertEquals(64, editor.intent.getIntExtra("video_width", -1));
		assertEquals(48, editor.intent.getIntExtra("video_height", -1));
		assertEquals(0, editor.intent.getIntExtra("video_rotation", -1));
		assertFalse(VideoEditor.videoPickInProgress);
	}

	/** Jobs 4, 14, 15, 18: the menu Loop shows, with its banner and interstitial. */
	@Test
	public void launchBuildsTheMenuAndAsksForAds() {
		startMenu(null);
		assertFalse(menu.isFinishing());
		assertEquals(1, UsageStore.getAppLaunchCount(menu));
		for (int id : new int[] { R.id.upgradeButton, R.id.proButton, R.id.infoButton, R.id.inviteLabel, R.id.rateButton }) {
			assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
		}
		// Loop has no Facebook or Instagram page
		for (int id : new int[] { R.id.facebookButton, R.id.instagramButton }) {
			assertEquals(View.GONE, menu.findViewById(id).getVisibility());
		}
		// the row: gallery (hidden, no videos yet), examples tile, random app, promo item for a free user
		assertEquals(4, menu.menuRow.getChildCount());
		assertEquals(View.GONE, menu.galleryMenuItem.getVisibility());
		assertNotNull(menu.menuRow.getChildAt(1).findViewById(R.id.previewVideo));
		assertEquals(View.VISIBLE, menu.promoView.getVisibility());
		// a banner and an interstitial were asked for
		assertTrue(menu.adBannerRow.getChildAt(0) instanceof AdView);
		assertEquals(1, menu.adManagers.size());
	}

	/** Job 5: a page to open at launch (from a notification) opens once, in the device language. */
	@Test
	public void autoloadPageOpensTheWebPage() {
		open(new Intent(app, LoopVideoEditor.class).putExtra(VideoEditor.AUTOLOAD_PAGE_EXTRA, "https://localhost/news"));
		Intent page = shadowOf(menu).getNextStartedActivity();
		assertEquals(new ComponentName(app, WebPageActivity.class), page.getComponent());
		assertEquals("https://localhost/news?lang=en", page.getStringExtra(WebPageActivity.URL_EXTRA));
		assertNull(UsageStore.getAutoloadPage(menu));
	}

	/** Job 6: pick a video; the interstitial shows while it is copied and the editor opens with the clip. */
	@Test
	public void pickedVideoIsCopiedAndOpensTheEditor() throws Exception {
		File clip = makeClip();
		TestEnv.addActivity(new ComponentName("com.example.other", "Chooser"), Intent.ACTION_CHOOSER, null);
		startMenu(null);

		ShadowActivity.IntentForResult pick = pickFromSourceDialog(R.id.chooseVideoButton);
		assertEquals(VideoEditor.REQUEST_CODE_CHOOSE_VIDEO, pick.requestCode);
		Intent target = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, target.getAction());
		assertEquals("video/*", target.getType());
		assertTrue(VideoEditor.videoPickInProgress);

		returnToMenu(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
		assertEditorStarted(clip, awaitStartedForResult(), clip.getAbsolutePath());
		assertEquals(View.INVISIBLE, menu.loadingOverlay.getVisibility());
		assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(item -> item.msg.equals("event ad_closed Bundle[{placement=menu}]")));
	}

	/** Job 6, failures: a file that is no video gives a message; a cancelled pick ends the pick. */
	@Test
	public void badOrCancelledPickLetsTheUserGoOn() throws Exception {
		File notVideo = new File(app.getCacheDir(), "notes.txt");
		Files.write(notVideo.toPath(), "not a video".getBytes());
		TestEnv.installFFmpeg(app);
		TestEnv.addActivity(new ComponentName("com.example.other", "Chooser"), Intent.ACTION_CHOOSER, null);
		startMenu(null);

		ShadowActivity.IntentForResult pick = pickFromSourceDialog(R.id.chooseVideoButton);
		returnToMenu(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notVideo)));
		TestEnv.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.error_cant_load_video), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(menu).getNextStartedActivityForResult());
		assertFalse(StorageDirs.getInputVideoFile(app).exists());
		assertFalse(VideoEditor.videoPickInProgress);

		pick = pickFromSourceDialog(R.id.chooseVideoButton);
		assertTrue(VideoEditor.videoPickInProgress);
		returnToMenu(pick.intent, Activity.RESULT_CANCELED, null);
		assertFalse(VideoEditor.videoPickInProgress);
	}

	/** Job 7: record a video; without a camera app a message, with one the clip goes to the editor. */
	@Test
	public void capturedVideoOpensTheEditor() throws Exception {
		File clip = makeClip();
		startMenu(null);

		assertNull(pickFromSourceDialog(R.id.captureVideoButton));
		answer(R.string.videoCaptureText, DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.noCaptureAppInstalled), ShadowToast.getTextOfLatestToast());

		TestEnv.addActivity(new ComponentName("com.example.other", "Camera"), android.provider.MediaStore.ACTION_VIDEO_CAPTURE, null);
		assertNull(pickFromSourceDialog(R.id.captureVideoButton));
		((CheckBox) latestAlert().findViewById(AppResources.IdResources.confirmDialogCheckBox)).setChecked(true);
		answer(R.string.videoCaptureText, DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult capture = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(android.provider.MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
		assertEquals(VideoEditor.REQUEST_CODE_CAPTURE_VIDEO, capture.requestCode);
		// "don't ask again" was ticked: the next capture starts at once
		assertFalse(menu.isDialogPreferenceEnabled(VideoEditor.DIALOG_CAPTURE_CONFIRM));
		assertNotNull(pickFromSourceDialog(R.id.captureVideoButton));

		returnToMenu(capture.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
		assertEditorStarted(clip, awaitStartedForResult(), clip.getAbsolutePath());
	}

	/** Job 8: another app hands a video (content Uri) to the menu; it goes to the editor once. */
	@Test
	public void autoloadVideoUriOpensTheEditor() throws Exception {
		File clip = makeClip();
		Uri shared = Uri.parse("content://com.example.other.files/video/7");
		shadowOf(app.getContentResolver()).registerInputStream(shared, new ByteArrayInputStream(Files.readAllBytes(clip.toPath())));
		startMenu(new Intent(app, LoopVideoEditor.class).putExtra(VideoEditor.AUTOLOAD_VIDEO_URI_EXTRA, shared));
		assertEditorStarted(clip, awaitStartedForResult(), null);
		assertNull(UsageStore.getAutoloadVideoUri(menu));
	}

	/** Jobs 8 and 17: a shared video opens the editor; back from the editor the copy is deleted, and at the server's frequency the pro offer shows. */
	@Test
	public void returnFromEditorOffersTheFullVersion() throws Exception {
		Map<String, Object> remote = ((VideoLibraryApp) app).getFirebaseRemoteConfigDefaults();
		remote.put("menu_return_pro_dialog_freq", 2);
		FirebaseRemoteConfig.getInstance().setDefaultsAsync(remote);
		File clip = makeClip();
		// a video shared to the app (job 8's other way in, through VideoSourceResolver)
		startMenu(new Intent(Intent.ACTION_SEND).setClass(app, LoopVideoEditor.class).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(clip)));
		ShadowActivity.IntentForResult editor = awaitStartedForResult();

		returnToMenu(editor.intent, Activity.RESULT_OK, null);
		assertFalse(StorageDirs.getInputVideoFile(app).exists());
		assertEquals(1, UsageStore.getMenuReturnCount(app));
		answer(R.string.lib_upgrade_title, DialogInterface.BUTTON_NEGATIVE);
	}

	/** Job 9: once a video was made, the gallery item shows and opens the gallery. */
	@Test
	public void galleryItemOpensTheGallery() throws Exception {
		assertTrue(StorageDirs.getThumbFile(app, "video_1.jpg").createNewFile());
		startMenu(null);
		assertEquals(View.VISIBLE, menu.galleryMenuItem.getVisibility());
		menu.galleryMenuItem.performClick();
		assertEquals(new ComponentName(app, GalleryActivity.class), shadowOf(menu).getNextStartedActivity().getComponent());
	}

	/** Job 10: the examples tile opens the examples screen. */
	@Test
	public void examplesTileOpensTheExamples() {
		startMenu(null);
		menu.menuRow.getChildAt(1).performClick();
		assertEquals(new ComponentName(app, UsersContentActivity.class), shadowOf(menu).getNextStartedActivity().getComponent());
	}

	/** Jobs 11-12: upgrade, pro and invite label open the info with the upgrade, whose button reaches the store; info adds more apps. */
	@Test
	public void upgradeProAndInfoOpenTheAboutScreen() {
		startMenu(null);
		BillingTestData.clear();
		for (int id : new int[] { R.id.upgradeButton, R.id.proButton, R.id.inviteLabel, R.id.inviteArrowImage, R.id.infoButton }) {
			menu.findViewById(id).performClick();
			Intent about = shadowOf(menu).getNextStartedActivity();
			assertEquals(new ComponentName(app, AboutActivity.class), about.getComponent());
			boolean info = id == R.id.infoButton;
			assertEquals(!info, about.getBooleanExtra("showInfo", info));
			assertEquals(info, about.getBooleanExtra("showMoreApps", !info));
			AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
			idleFor(0);
			assertEquals(info ? View.GONE : View.VISIBLE, screen.findViewById(R.id.about_info).getVisibility());
			assertEquals(info ? View.GONE : View.VISIBLE, screen.findViewById(R.id.about_upgrade).getVisibility());
			assertEquals(info ? View.VISIBLE : View.GONE, screen.findViewById(R.id.about_more_apps).getVisibility());
			if (id == R.id.upgradeButton) {
				screen.findViewById(R.id.about_upgrade).performClick();
				assertEquals(app.getString(R.string.lib_upgrade_title), String.valueOf(shadowOf(latestAlert()).getTitle()));
				latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				idleFor(0);
				assertEquals(Arrays.asList(screen.getUpgradeSku()), BillingTestData.launchedProducts());
			}
		}
	}

	/** Job 13: the rate item asks and opens the store. */
	@Test
	public void rateItemOpensTheStorePage() {
		startMenu(null);
		menu.rateMenuItem.performClick();
		idleFor(2);
		answer(R.string.rateDialogTitle, DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), store.getDataString());
	}

	/** Job 15: the random-app item shows an app of the downloaded ad buttons; its tap opens the ads window with it. */
	@Test
	public void randomAppItemOpensTheAdsWindow() throws Exception {
		startMenu(null);
		// the menu downloads the ad buttons from the maker's server (its stand-in); the item shows one when the menu is back
		TestEnv.waitFor(() -> ((VideoLibraryApp) app).getRandomAppAdButtonData() != null);
		controller.pause().stop().restart().resume();
		assertEquals(View.VISIBLE, menu.randomAdContainer.getVisibility());
		String label = ((TextView) menu.randomAdButton).getText().toString();
		assertTrue(label, label.matches("SAMPLE (ONE|TWO)"));
		// the tile shows the served icon (64x64), not the app's banner (480x320)
		assertEquals(64, menu.randomAppAdData.getIcon(menu).getWidth());
		menu.randomAdContainer.performClick();
		Intent ads = shadowOf(menu).getNextStartedActivity();
		assertEquals(new ComponentName(app, AdsWindowActivity.class), ads.getComponent());
		assertEquals("market://details?id=com.example.sample" + (label.endsWith("ONE") ? 1 : 2), ads.getStringExtra(AdsWindowActivity.APP_LINK_KEY));
		// the window opens once the menu's download of the ads window's own data has arrived
		Activity[] window = new Activity[1];
		TestEnv.waitFor(() -> !(window[0] = Robolectric.buildActivity(AdsWindowActivity.class, ads).setup().get()).isFinishing());
		assertEquals(480, ((ImageView) window[0].findViewById(com.mobile.bizo.applibrary.R.id.ads_window_banner)).getDrawable().getIntrinsicWidth());
	}

	/** Job 16: the promo item offers the full version; an unfinished purchase unlocks nothing. */
	@Test
	public void promoItemOffersTheFullVersion() {
		startMenu(null);
		menu.promoView.performClick();
		assertEquals(((VideoLibraryApp) app).getPromoMessage(menu), shadowOf(latestAlert()).getMessage().toString());
		answer(R.string.lib_upgrade_title, DialogInterface.BUTTON_POSITIVE);
		assertFalse(UsageStore.isFullVersion(app));
		assertEquals(View.VISIBLE, menu.promoView.getVisibility());
	}

	/**
	 * Job 19: the age and GDPR questions where GDPR applies; a video handed in waits for them, and
	 * the answers are kept and not asked again.
	 */
	@Test
	public void consentAnswersAreStoredAndNotAskedAgain() throws Exception {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
		File clip = makeClip();
		open(new Intent(app, LoopVideoEditor.class).putExtra(VideoEditor.AUTOLOAD_VIDEO_URI_EXTRA, Uri.fromFile(clip)));
		answer(R.string.lib_user_age_title, DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(menu).getNextStartedActivityForResult());
		answer(R.string.lib_gdpr_title, DialogInterface.BUTTON_NEGATIVE);
		assertEditorStarted(clip, awaitStartedForResult(), clip.getAbsolutePath());
		assertFalse(com.mobile.bizo.common.AppLibraryActivity.isUserAdult(app));
		assertTrue(com.mobile.bizo.common.AppLibraryActivity.isGDPRAccepted(app));
		assertFalse(com.mobile.bizo.common.AppLibraryActivity.isPersonalizedAdsAccepted(app));
		controller.pause().stop().destroy();

		AlertDialog last = latestAlert();
		open(null);
		assertTrue(last == ShadowDialog.getLatestDialog());
		// a grant is confirmed by the unlock dialog, not the menu's age-restriction one
		menu.unlockAllItems();
		idleFor(0);
		assertEquals(app.getString(R.string.unlockDialogTitle), shadowOf(latestAlert()).getTitle().toString());
	}
}
