/*
 * Checks two screens that load content from outside the app: the web page activity, which shows a
 * URL and steps back through its history before closing, and the more-apps list, which the main
 * menu downloads and the about screen shows as banners. The second test chains these screens
 * together: the menu fills the downloaded data, the about screen reads it, and a tap on a banner
 * opens a market link.
 */
package com.mobile.bizo.videolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mobile.bizo.loop.LoopVideoEditor;
import com.mobile.bizo.loop.TestEnv;
import com.mobile.bizo.moreapps.MoreAppsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

/** The in-app web page (job 48) and the more-apps download (job 49) from the maker's server. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
	private final VideoLibraryApp app = (VideoLibraryApp) RuntimeEnvironment.getApplication();

	@Test
	public void webPageShowsTheUrlAndStepsBack() throws Exception {
		// as the menu opens it for a page to show at launch (see MainMenuTest)
		String url = "https://localhost/news?lang=en";
		// The intent is built with the URL and a null second argument, as the menu does when it
		// opens a page at launch.
		WebPageActivity activity = Robolectric.buildActivity(WebPageActivity.class, WebPageActivity.createIntent(app, url, null)).setup().get();
		ShadowWebView web = shadowOf(activity.webView);
		assertEquals(url, web.getLastLoadedUrl());
		assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
		// Back and Up step back through the page history before closing.
		web.setCanGoBack(true);
		activity.onBackPressed();
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(2, web.getGoBackInvocations());
		assertFalse(activity.isFinishing());
		web.setCanGoBack(false);
		// With no history left, Up closes the activity.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuDownloadsMoreAppsThatAboutShows() throws Exception {
		// the menu downloads the list from the maker's server (its stand-in on this machine)
		Activity menu = Robolectric.buildActivity(LoopVideoEditor.class).setup().get();
		// The download runs in the background, so the test waits until the stored list holds both
		// entries.
		TestEnv.waitFor(() -> MoreAppsActivity.createDownloadedMoreAppsData(menu).size() == 2);

		// The showMoreApps extra makes the about screen show the downloaded apps.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, new Intent(app, AboutActivity.class).putExtra("showMoreApps", true))
				.setup().get();
		ViewGroup banners = about.findViewById(R.id.banners_parent_layout);
		assertEquals(2, banners.getChildCount());
		// Each banner is a container whose first child is the image.
		ImageView first = (ImageView) ((ViewGroup) banners.getChildAt(0)).getChildAt(0);
		Bitmap banner = ((BitmapDrawable) first.getDrawable()).getBitmap();
		// The downloaded banner image is expected to be 320 by 100 pixels.
		assertEquals(320, banner.getWidth());
		assertEquals(100, banner.getHeight());

		// Registers a store activity for the market scheme so that the banner's view intent
		// resolves and is recorded.
		TestEnv.addActivity(new ComponentName("com.android.vending", "com.android.vending.Store"), Intent.ACTION_VIEW, "market");
		first.performClick();
		// The tap opens the market details page of the first app in the downloaded list.
		assertEquals(Uri.parse("market://details?id=com.example.sample1"), shadowOf(app).getNextStartedActivity().getData());
	}
}
