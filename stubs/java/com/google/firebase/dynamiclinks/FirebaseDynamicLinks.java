// Stand-in for Firebase Dynamic Links (not served): no short link can be built.
package com.google.firebase.dynamiclinks;

public final class FirebaseDynamicLinks {
	private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

	private FirebaseDynamicLinks() {
	}

	public static FirebaseDynamicLinks getInstance() {
		return instance;
	}

	public DynamicLink.Builder createDynamicLink() {
		return new DynamicLink.Builder();
	}
}
