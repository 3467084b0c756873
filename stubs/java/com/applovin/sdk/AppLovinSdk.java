// Stand-in for the AppLovin SDK (its service is not reachable here): initialization does nothing.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdk {
	private AppLovinSdk() {
	}

	public static void initializeSdk(Context context) {
	}
}
