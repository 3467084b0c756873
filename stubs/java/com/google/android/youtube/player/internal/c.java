// Stand-in for the YouTube Android Player API (not served; its internals ship obfuscated): the helper
// that gives the calling app's version name for the standalone player intent.
package com.google.android.youtube.player.internal;

import android.content.Context;
import android.content.pm.PackageManager;

public final class c {
	private c() {
	}

	public static String c(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
