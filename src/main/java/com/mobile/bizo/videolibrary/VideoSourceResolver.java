package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

/**
 * Finds a video shared to the app (ACTION_SEND with EXTRA_STREAM) or opened with it (ACTION_VIEW)
 * in the activity's launch intent. The listener hears about it after the constructor returns.
 */
public class VideoSourceResolver {

	public interface ResolveListener {
		void onResolved(VideoSourceResolver resolver, Uri sourceVideoUri);
	}

	protected final Handler handler = new Handler(Looper.getMainLooper());
	protected ResolveListener listener;
	protected Uri sourceVideoUri;

	public VideoSourceResolver(Activity activity, ResolveListener listener) {
		this.listener = listener;
		sourceVideoUri = findVideoUri(activity.getIntent());
		if (sourceVideoUri != null) {
			final Uri uri = sourceVideoUri;
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (VideoSourceResolver.this.listener != null) {
						VideoSourceResolver.this.listener.onResolved(VideoSourceResolver.this, uri);
					}
				}
			});
		}
	}

	protected Uri findVideoUri(Intent intent) {
		if (intent == null) {
			return null;
		}
		if (Intent.ACTION_SEND.equals(intent.getAction())) {
			Parcelable stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			return stream instanceof Uri ? (Uri) stream : null;
		}
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			return intent.getData();
		}
		return null;
	}

	/**
	 * Hands out the found video once; later calls return null.
	 */
	public Uri resolve() {
		Uri result = sourceVideoUri;
		sourceVideoUri = null;
		return result;
	}

	public void release() {
		listener = null;
		handler.removeCallbacksAndMessages(null);
	}
}
