// Stand-in for the Facebook Audience Network SDK (its ad service is not reachable here): ads never fill.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
	public InterstitialAd(Context context, String placementId) {
	}

	public InterstitialLoadAdConfigBuilder buildLoadAdConfig() {
		return new InterstitialLoadAdConfigBuilder();
	}

	/**
	 * Always posts NO_FILL to onError on the main thread; the real SDK requests an ad that can
	 * load.
	 */
	public void loadAd(InterstitialLoadAdConfig config) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (config.listener != null) {
				config.listener.onError(this, AdError.NO_FILL);
			}
		});
	}

	public boolean show() {
		return false;
	}

	public void destroy() {
	}

	public static final class InterstitialLoadAdConfig {
		private final InterstitialAdListener listener;

		private InterstitialLoadAdConfig(InterstitialAdListener listener) {
			this.listener = listener;
		}
	}

	public static final class InterstitialLoadAdConfigBuilder {
		private InterstitialAdListener listener;

		public InterstitialLoadAdConfigBuilder withAdListener(InterstitialAdListener listener) {
			this.listener = listener;
			return this;
		}

		public InterstitialLoadAdConfig build() {
			return new InterstitialLoadAdConfig(listener);
		}
	}
}
