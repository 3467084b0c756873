// Stand-in for the Facebook Audience Network SDK (its ad service is not reachable here): ads never fill.
package com.facebook.ads;

public class AdError {
	public static final AdError NO_FILL = new AdError();

	private AdError() {
	}
}
