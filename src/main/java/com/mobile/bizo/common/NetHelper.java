package com.mobile.bizo.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mobile.bizo.videolibrary.PlayerAppHelper;

public class NetHelper {
	/**
	 * Opens the address in the app that handles it; nothing happens when there is none.
	 */
	public static void showPage(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e("NetHelper", "No activity for " + url);
		}
	}

	/**
	 * The page's address in the Facebook app when it is installed, else on the web.
	 */
	public static String getOpenFacebookAddress(Context context, String pageId) {
		String webAddress = "https://www.facebook.com/" + pageId;
		return PlayerAppHelper.isAppInstalled(context, ShareHelper.FACEBOOK_PACKAGE) ? "fb://facewebmodal/f?href=" + webAddress : webAddress;
	}

	/**
	 * The profile's address in the Instagram app when it is installed, else on the web.
	 */
	public static String getOpenInstagramProfileAddress(Context context, String profileName) {
		return PlayerAppHelper.isAppInstalled(context, ShareHelper.INSTAGRAM_PACKAGE) ? "https://instagram.com/_u/" + profileName
				: "https://instagram.com/" + profileName;
	}
}
