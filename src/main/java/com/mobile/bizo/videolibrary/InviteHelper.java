/*
 * Supports inviting others. createInviteDialog asks the user, and createDynamicLink builds a short
 * Firebase dynamic link asynchronously and stores the invite text. getInviteIntent then puts that
 * text and the resulting URL into a plain-text ACTION_SEND intent. handleInviteIntent records an
 * "opened_invite" event when the app is opened from such a link. createDynamicLink has to run
 * before getInviteIntent for the message to be included; otherwise the intent carries only the
 * URL.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.OnCompleteListener;
import com.mobile.bizo.common.AppLibraryApp;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

/**
 * Invites friends with a Firebase dynamic link to the app's store page, sent as a text message.
 */
public class InviteHelper {
	protected static final String DOMAIN_URI_PREFIX = "https://" + AppLibraryApp.HOMECLOUD_IP + "/invite";

	protected final VideoLibraryApp app;
	/**
	 * The text of the link being built, sent with it by getInviteIntent.
	 */
	protected String inviteMessage;

	public InviteHelper(VideoLibraryApp app) {
		this.app = app;
	}

	/**
	 * Counts starts from an invite: the opened link is the app's store page.
	 */
	public void handleInviteIntent(Activity activity, Intent intent) {
		Uri link = intent != null ? intent.getData() : null;
		// The link's "id" query parameter is compared with the package name. A null intent or null
		// data is ignored.
		if (link != null && activity.getPackageName().equals(link.getQueryParameter("id"))) {
			app.sendEvent("opened_invite");
		}
	}

	/**
	 * onInvite runs on the positive button and is called without a null check. The dismiss
	 * listener is attached to the dialog, so it fires however the dialog closes.
	 */
	public Dialog createInviteDialog(Activity activity, boolean showPro, final Runnable onInvite, DialogInterface.OnDismissListener dismissListener) {
		String message = activity.getString(R.string.invite_text);
		if (showPro) {
			message += "\n\n" + activity.getString(R.string.invite_pro_text);
		}
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.invite_title)
				.setMessage(message)
				.setPositiveButton(R.string.invite_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						onInvite.run();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		dialog.setOnDismissListener(dismissListener);
		return dialog;
	}

	/**
	 * inviteMessage is overwritten on each call, before the link result arrives. minVersion
	 * becomes the minimum app version in the link's Android parameters.
	 */
	public void createDynamicLink(String link, String message, String packageName, int minVersion, OnCompleteListener<ShortDynamicLink> listener) {
		inviteMessage = message;
		FirebaseDynamicLinks.getInstance().createDynamicLink()
				.setLink(Uri.parse(link))
				.setDomainUriPrefix(DOMAIN_URI_PREFIX)
				.setAndroidParameters(new DynamicLink.AndroidParameters.Builder(packageName).setMinimumVersion(minVersion).build())
				.buildShortDynamicLink()
				.addOnCompleteListener(listener);
	}

	public Intent getInviteIntent(Context context, Uri inviteUrl) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// For example, a message "Try it" gives "Try it " followed by the URL, and a null message
		// gives the URL alone.
		intent.putExtra(Intent.EXTRA_TEXT, (inviteMessage != null ? inviteMessage + " " : "") + inviteUrl);
		return intent;
	}
}
