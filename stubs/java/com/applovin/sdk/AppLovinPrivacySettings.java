// Stand-in for the AppLovin SDK (its service is not reachable here): initialization does nothing.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinPrivacySettings {
	private AppLovinPrivacySettings() {
	}

	public static void setHasUserConsent(boolean hasConsent, Context context) {
	}
}
