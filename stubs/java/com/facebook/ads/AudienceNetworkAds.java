// Stand-in for the Facebook Audience Network SDK (its ad service is not reachable here): ads never fill.
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
	private AudienceNetworkAds() {
	}

	public static void initialize(Context context) {
	}
}
