// Stand-in for the Unity Ads SDK (not served): initialization completes, ads never fill.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UnityAds {
	public enum UnityAdsInitializationError { }

	public enum UnityAdsLoadError { NO_FILL }

	public enum UnityAdsShowError { NOT_READY }

	public enum UnityAdsShowCompletionState { }

	private UnityAds() {
	}

	public static void initialize(Context context, String gameId, boolean testMode, IUnityAdsInitializationListener listener) {
		new Handler(Looper.getMainLooper()).post(listener::onInitializationComplete);
	}

	public static void load(String placementId, IUnityAdsLoadListener listener) {
		// Always reports NO_FILL on the main thread, while the real SDK can load an ad and call
		// onUnityAdsAdLoaded.
		new Handler(Looper.getMainLooper()).post(() -> listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "No fill"));
	}

	public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "Not ready"));
	}
}
