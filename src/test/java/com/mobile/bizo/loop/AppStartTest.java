/*
 * Starts LoopVideoEditor through its full lifecycle after installing ffmpeg, then checks that it
 * stays open and finds the ffmpeg binary. When the screenshot system property names a file, it
 * draws the window's decor view into a bitmap and writes it there as PNG. NATIVE graphics mode
 * makes the drawing real pixels.
 */
package com.mobile.bizo.loop;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.mobile.bizo.videolibrary.FFmpegManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does and opens the main menu. The start script runs it with
 * -Dscreenshot=FILE to write a picture of the menu.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
	@Test
	public void mainMenuStarts() throws Exception {
		TestEnv.installFFmpeg(RuntimeEnvironment.getApplication());
		Activity activity = Robolectric.buildActivity(LoopVideoEditor.class).setup().get();
		ShadowLooper.idleMainLooper();
		assertFalse(activity.isFinishing());
		assertTrue(FFmpegManager.isBinaryAvailable(activity));
		String screenshot = System.getProperty("screenshot");
		if (screenshot != null) {
			View root = activity.getWindow().getDecorView();
			// The bitmap takes the decor view's size after setup() has laid the window out.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(screenshot)) {
				// PNG is lossless, so the quality value 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}
}
