// Stand-in for the Facebook Audience Network SDK (its ad service is not reachable here): ads never fill.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View implements Ad {
	public AdView(Context context, String placementId, AdSize adSize) {
		super(context);
	}

	public AdViewLoadConfigBuilder buildLoadAdConfig() {
		return new AdViewLoadConfigBuilder();
	}

	/**
	 * Always posts NO_FILL to onError on the main thread; the real SDK requests an ad that can
	 * load.
	 */
	public void loadAd(AdViewLoadConfig config) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (config.listener != null) {
				config.listener.onError(this, AdError.NO_FILL);
			}
		});
	}

	public void destroy() {
	}

	public static final class AdViewLoadConfig {
		private final AdListener listener;

		private AdViewLoadConfig(AdListener listener) {
			this.listener = listener;
		}
	}

	public static final class AdViewLoadConfigBuilder {
		private AdListener listener;

		public AdViewLoadConfigBuilder withAdListener(AdListener listener) {
			this.listener = listener;
			return this;
		}

		public AdViewLoadConfig build() {
			return new AdViewLoadConfig(listener);
		}
	}
}
