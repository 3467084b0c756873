// Stand-in for the Google Mobile Ads SDK (not served): interstitial and rewarded ads load and, shown, play at once;
// banner, native and app-open ads never fill.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public abstract class InterstitialAd {
	/** Every load fills: the callback hears onAdLoaded on the main thread. */
	public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
		new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new InterstitialAd() {
			private FullScreenContentCallback contentCallback;

			@Override
			public void setFullScreenContentCallback(FullScreenContentCallback callback) {
				contentCallback = callback;
			}

			/** Reports the ad shown, then closed by the user, on the main thread. */
			@Override
			public void show(Activity activity) {
				new Handler(Looper.getMainLooper()).post(() -> {
					if (contentCallback != null) {
						contentCallback.onAdShowedFullScreenContent();
						contentCallback.onAdDismissedFullScreenContent();
					}
				});
			}
		}));
	}

	public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

	public abstract void show(Activity activity);
}
