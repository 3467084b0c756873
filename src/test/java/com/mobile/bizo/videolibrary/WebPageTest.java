package com.mobile.bizo.videolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.loop.TestEnv;
import com.mobile.bizo.moreapps.MoreAppsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

/** The in-app web page (job 48) and the more-apps download (job 49). */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
	private final VideoLibraryApp app = (VideoLibraryApp) RuntimeEnvironment.getApplication();

	@Test
	public void webPageShowsTheUrlAndStepsBack() throws Exception {
		// as the menu opens it for a page to show at launch (see MainMenuTest)
		String url = "https://localhost/news?lang=en";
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
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void moreAppsDownloadWithoutServerKeepsNothing() throws Exception {
		boolean[] result = { true, false };
		MoreAppsActivity.downloadMoreAppsAsync(app, new ConfigDataManager.ConfigDataListener() {
			@Override
			public void onConfigDataDownloaded(ConfigDataManager manager, boolean success) {
				result[0] = success;
				result[1] = true;
				assertTrue(manager.getEntries().isEmpty());
			}
		});
		TestEnv.waitFor(() -> result[1]);
		assertFalse(result[0]);
		assertFalse(new File(app.getFilesDir(), "more_apps").exists());
	}
}
