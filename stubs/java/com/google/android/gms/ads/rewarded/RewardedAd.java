// Stand-in for the Google Mobile Ads SDK (not served): interstitial and rewarded ads load and, shown, play at once;
// banner, native and app-open ads never fill.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public abstract class RewardedAd {
	/** Every load fills: the callback hears onAdLoaded on the main thread. */
	public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
		new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new RewardedAd() {
			private FullScreenContentCallback contentCallback;

			@Override
			public void setFullScreenContentCallback(FullScreenContentCallback callback) {
				contentCallback = callback;
			}

			/** Reports the ad shown, the user watched it to the end (the reward), then closed it, on the main thread. */
			@Override
			public void show(Activity activity, OnUserEarnedRewardListener listener) {
				new Handler(Looper.getMainLooper()).post(() -> {
					if (contentCallback != null) {
						contentCallback.onAdShowedFullScreenContent();
					}
					listener.onUserEarnedReward(new RewardItem() {
					});
					if (contentCallback != null) {
						contentCallback.onAdDismissedFullScreenContent();
					}
				});
			}
		}));
	}

	public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

	public abstract void show(Activity activity, OnUserEarnedRewardListener listener);
}
