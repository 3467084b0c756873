package com.mobile.bizo.videolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckedTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The editor's range bar and save options as the loop editor relies on them. */
@RunWith(RobolectricTestRunner.class)
public class EditorControlsTest {
	private final List<String> calls = new ArrayList<String>();

	private static boolean touch(RangeSeekBar<?> bar, int action, double norm) {
		float r = 12 * bar.getResources().getDisplayMetrics().density;
		float x = (float) (r + norm * (bar.getWidth() - 2 * r));
		long t = SystemClock.uptimeMillis();
		return bar.onTouchEvent(MotionEvent.obtain(t, t, action, x, bar.getHeight() / 2f, 0));
	}

	@Test
	public void rangeBarKeepsItsLimitsAndReportsDrags() {
		RangeSeekBar<Integer> bar = new RangeSeekBar<Integer>(0, 10000, RuntimeEnvironment.getApplication());
		bar.layout(0, 0, 1000, 100);
		bar.setNormalizedMinDifference(0.1);
		bar.setNormalizedMinValue(-0.5);
		bar.setNormalizedMaxValue(1.7);
		assertEquals(0, (int) bar.getSelectedMinValue());
		assertEquals(10000, (int) bar.getSelectedMaxValue());
		// the thumbs never come closer than the minimum difference
		bar.setNormalizedMinValue(0.95);
		assertEquals(9000, (int) bar.getSelectedMinValue());
		bar.setNormalizedMaxValue(0.2);
		assertEquals(10000, (int) bar.getSelectedMaxValue());

		bar.setNormalizedMinValue(0);
		bar.setOnRangeSeekBarChangeListener((b, min, max, dragging) -> calls.add(min + "-" + max + (dragging ? " dragging" : "")));
		assertFalse(touch(bar, MotionEvent.ACTION_DOWN, 0.5));
		assertTrue(touch(bar, MotionEvent.ACTION_DOWN, 1.0));
		touch(bar, MotionEvent.ACTION_MOVE, 0.6);
		assertEquals(0, calls.size());
		touch(bar, MotionEvent.ACTION_UP, 0.5);
		assertEquals("[0-5000]", calls.toString());

		bar.setNotifyWhileDragging(true);
		touch(bar, MotionEvent.ACTION_DOWN, 0.0);
		touch(bar, MotionEvent.ACTION_MOVE, 0.45);
		touch(bar, MotionEvent.ACTION_UP, 0.45);
		assertEquals("[0-5000, 0-5000 dragging, 4000-5000 dragging, 4000-5000]", calls.toString());
	}

	@Test
	public void optionsDialogOffersLockedHdAndHandsOverOnSave() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final boolean[] purchasing = { true };
		OptionsDialog.OptionsData data = new OptionsDialog.OptionsData();
		OptionsDialog dialog = new OptionsDialog(activity, new OptionsDialog.OptionsListener() {
			public void onSaveRequested() { calls.add("save"); }
			public void onMusicChooserRequested() { calls.add("music"); }
			public boolean isPurchaseFlowInProgress() { return purchasing[0]; }
			public void onProFeatureRequested() { calls.add("pro"); }
			public void onFilterChooserRequested() { calls.add("filter"); }
		}, data);
		dialog.show();
		CheckedTextView hd = dialog.findViewById(R.id.options_hd);

		// while a purchase runs HD taps are ignored; then a locked HD asks for the pro feature
		hd.performClick();
		assertEquals(0, calls.size());
		purchasing[0] = false;
		hd.performClick();
		assertEquals("[pro]", calls.toString());
		assertFalse(data.hdEnabled);
		assertTrue(data.enableHDWhenProPurchased);

		// an ad unlock turns HD on; the user may still switch it off; the used-up unlock takes it away
		dialog.setHdUnlocked(true);
		assertTrue(data.hdEnabled && hd.isChecked());
		hd.performClick();
		assertFalse(data.hdEnabled || hd.isChecked());
		hd.performClick();
		dialog.setHdUnlocked(false);
		assertFalse(data.hdEnabled || hd.isChecked());

		dialog.findViewById(R.id.options_music).performClick();
		dialog.findViewById(R.id.options_save).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("[pro, music, save]", calls.toString());
		assertFalse(dialog.isShowing());
	}
}
