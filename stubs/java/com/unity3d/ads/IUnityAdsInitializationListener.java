// Stand-in for the Unity Ads SDK (not served): initialization completes, ads never fill.
package com.unity3d.ads;

public interface IUnityAdsInitializationListener {
	void onInitializationComplete();

	void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message);
}
