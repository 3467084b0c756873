// Stand-in for the Google Mobile Ads SDK (not served): interstitial and rewarded ads load and, shown, play at once;
// banner, native and app-open ads never fill.
package com.google.android.gms.ads;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdapter;

public final class AdRequest {
	private AdRequest() {
	}

	public static final class Builder {
		public Builder addNetworkExtrasBundle(Class<? extends MediationAdapter> adapterClass, Bundle networkExtras) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
