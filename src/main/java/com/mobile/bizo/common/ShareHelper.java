/*
 * Builds ACTION_SEND intents addressed to a single package. createShareIntent sets the package,
 * the MIME type and the stream Uri, grants read access, and adds text and title only when they are
 * non-null. It returns the intent only if some activity resolves it, which is the source of the
 * null result. The public methods differ only in package, fixed MIME type and which extras they
 * pass.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds share intents aimed at one app. Each getShareTo* method returns null when that app is
 * not installed.
 */
public class ShareHelper {
	public static final String YOUTUBE_PACKAGE = "com.google.android.youtube";
	public static final String FACEBOOK_PACKAGE = "com.facebook.katana";
	public static final String TIKTOK_PACKAGE = "com.zhiliaoapp.musically";
	public static final String INSTAGRAM_PACKAGE = "com.instagram.android";

	public static boolean canResolveActivity(Context context, Intent intent) {
		return intent.resolveActivity(context.getPackageManager()) != null;
	}

	/**
	 * Note the argument order: here the message comes before the title, while the Facebook and
	 * Instagram variants take the title first.
	 */
	public static Intent getShareToYoutube(Context context, Uri uri, String message, String title) {
		return createShareIntent(context, YOUTUBE_PACKAGE, uri, "video/*", message, title);
	}

	public static Intent getShareToFacebook(Context context, Uri uri, String title, String message, String mimeType) {
		return createShareIntent(context, FACEBOOK_PACKAGE, uri, mimeType, message, title);
	}

	public static Intent getShareToTikTok(Context context, Uri uri) {
		// TikTok gets only the video, with no text or title.
		return createShareIntent(context, TIKTOK_PACKAGE, uri, "video/*", null, null);
	}

	public static Intent getShareToInstagram(Context context, Uri uri, String title, String message, String mimeType) {
		return createShareIntent(context, INSTAGRAM_PACKAGE, uri, mimeType, message, title);
	}

	protected static Intent createShareIntent(Context context, String packageName, Uri uri, String mimeType, String message, String title) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setPackage(packageName);
		intent.setType(mimeType);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		// Lets the receiving app read a content Uri it could not otherwise open.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (message != null) {
			intent.putExtra(Intent.EXTRA_TEXT, message);
		}
		if (title != null) {
			intent.putExtra(Intent.EXTRA_TITLE, title);
			// The title goes into both the title and the subject extras.
			intent.putExtra(Intent.EXTRA_SUBJECT, title);
		}
		return canResolveActivity(context, intent) ? intent : null;
	}
}
