package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Opens a video in another player app, or that app's store page when it is not installed.
 */
public class PlayerAppHelper {

	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean launchPlayerApp(Activity activity, String packageName, Uri videoUri, int requestCode) {
		Intent intent;
		if (isAppInstalled(activity, packageName)) {
			if ("file".equals(videoUri.getScheme())) {
				// File Uris may not leave the app, so the share provider grants access instead.
				videoUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".shareprovider", new File(videoUri.getPath()));
			}
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(videoUri, "video/*");
			intent.setPackage(packageName);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		}
		try {
			activity.startActivityForResult(intent, requestCode);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	public static void onPlayerAppClosed(Context context, String packageName) {
		((VideoLibraryApp) context.getApplicationContext()).sendEvent("closed_player_app");
	}
}
