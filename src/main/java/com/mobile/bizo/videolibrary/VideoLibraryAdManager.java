/*
 * Ad manager that switches ads off once the user has the full version, checking UsageStore on each
 * isAdsEnabled call. Both constructors pass straight through to AdManager, the second also passing
 * per-adapter mediation extras.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdapter;
import com.mobile.bizo.ads.AdManager;

import java.util.Map;

public class VideoLibraryAdManager extends AdManager {

    public VideoLibraryAdManager(Activity activity, String name) {
        super(activity, name);
    }

    @Override
    protected boolean isAdsEnabled() {
        return !UsageStore.isFullVersion(activity);
    }

    public VideoLibraryAdManager(Activity activity, String name, Map<Class<? extends MediationAdapter>, Bundle> customExtras) {
        super(activity, name, customExtras);
    }
}
