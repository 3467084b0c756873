package com.mobile.bizo.common;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobile.bizo.videolibrary.VideoLibraryApp;
import com.mobile.bizo.widget.GridViewWithHeaderAndFooter;
import com.mobile.bizo.widget.LabelStyler;
import com.mobile.bizo.widget.TextFitTextView;

import org.acra.ACRA;
import org.acra.config.Configuration;
import org.acra.config.CoreConfiguration;
import org.acra.config.HttpSenderConfiguration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collection;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class CommonRulesTest {

	/** Crash reports go to the content server and carry the app's log, which keeps its last 100 entries. */
	@Test
	public void crashReportCarriesBoundedLog() throws Exception {
		VideoLibraryApp app = (VideoLibraryApp) RuntimeEnvironment.getApplication();
		assertTrue(ACRA.isInitialised());
		CoreConfiguration config = ((AppLibraryApp) app).configureACRA().build();
		String uri = null;
		for (Configuration plugin : config.pluginConfigurations()) {
			if (plugin instanceof HttpSenderConfiguration) {
				uri = ((HttpSenderConfiguration) plugin).uri();
			}
		}
		assertEquals(AppLibraryApp.HOMECLOUD_IP, Uri.parse(uri).getAuthority());
		assertEquals(1, config.additionalSharedPreferences().size());

		for (int i = 0; i < 105; i++) {
			app.getLogger().log("m" + i);
		}
		Collection<?> entries = app.getSharedPreferences(config.additionalSharedPreferences().get(0), Context.MODE_PRIVATE).getAll().values();
		int logged = 0;
		for (Object entry : entries) {
			if (entry instanceof String) {
				logged++;
				assertFalse(entry.toString(), entry.toString().matches(".* m[0-4]"));
			}
		}
		assertEquals(100, logged);
		assertTrue(entries.toString().contains(" m104"));
	}

	/** Sharing to one app offers nothing while that app is missing. */
	@Test
	public void shareIntentOnlyForInstalledApp() {
		Context c = RuntimeEnvironment.getApplication();
		Uri uri = Uri.parse("content://x/video.mp4");
		assertNull(ShareHelper.getShareToTikTok(c, uri));
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = ShareHelper.TIKTOK_PACKAGE;
		ri.activityInfo.name = "Share";
		ri.activityInfo.applicationInfo = new ApplicationInfo();
		ri.activityInfo.applicationInfo.packageName = ShareHelper.TIKTOK_PACKAGE;
		Shadows.shadowOf(c.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setPackage(ShareHelper.TIKTOK_PACKAGE).setType("video/*"), ri);
		Intent i = ShareHelper.getShareToTikTok(c, uri);
		assertEquals(uri, i.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	private static void layout(View v, int w, int h) {
		for (int i = 0; i < 3; i++) {
			v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			v.layout(0, 0, w, h);
		}
	}

	/** Menu and gallery labels styled together share the size at which the longest fits, capped at the maximum. */
	@Test
	public void styledLabelsShareOneTextSize() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout root = new LinearLayout(a);
		root.setOrientation(LinearLayout.VERTICAL);
		TextFitTextView t1 = new TextFitTextView(a, null);
		TextFitTextView t2 = new TextFitTextView(a, null);
		t1.setText("short");
		t2.setText("a much much longer label text here");
		t1.setMaxLines(1);
		t2.setMaxLines(1);
		root.addView(t1, new LinearLayout.LayoutParams(200, 60));
		root.addView(t2, new LinearLayout.LayoutParams(200, 60));
		new LabelStyler(50f).applyTo(t1, t2);
		a.setContentView(root);
		layout(root, 200, 120);
		assertEquals(t1.getTextSize(), t2.getTextSize(), 0.01);
		assertTrue(t2.getPaint().measureText(t2.getText().toString()) <= 200);
		assertTrue(t1.getTextSize() < 50f * a.getResources().getDisplayMetrics().scaledDensity);
	}

	/** The gallery's footer row spans the grid, is not an item, and stays after the items change. */
	@Test
	public void gridShowsFooterRow() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		GridViewWithHeaderAndFooter grid = new GridViewWithHeaderAndFooter(a, null);
		grid.setNumColumns(3);
		TextView footer = new TextView(a);
		footer.setText("footer");
		grid.addFooterView(footer, null, false);
		ArrayAdapter<String> items = new ArrayAdapter<String>(a, android.R.layout.simple_list_item_1, new java.util.ArrayList<String>(java.util.Arrays.asList("1", "2", "3", "4")));
		grid.setAdapter(items);
		FrameLayout root = new FrameLayout(a);
		root.addView(grid, new FrameLayout.LayoutParams(300, 1000));
		a.setContentView(root);
		layout(root, 300, 1000);
		// 4 items padded to 2 full rows, then the footer row
		assertEquals(9, grid.getAdapter().getCount());
		assertFalse(grid.getAdapter().isEnabled(6));
		assertTrue(footer.isShown());
		assertEquals(300, ((View) footer.getParent()).getWidth());
		items.add("5");
		layout(root, 300, 1000);
		assertTrue(footer.isShown());
		assertEquals(300, ((View) footer.getParent()).getWidth());
	}
}
