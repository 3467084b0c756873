package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.pm.ShortcutManager;
import android.os.Build;

/**
 * Publishes the app's launcher shortcuts (VideoLibraryApp.getShortcutsData).
 */
public class ShortcutHelper {

	public static void refresh(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
			if (shortcutManager != null) {
				shortcutManager.setDynamicShortcuts(((VideoLibraryApp) context.getApplicationContext()).getShortcutsData());
			}
		}
	}
}
