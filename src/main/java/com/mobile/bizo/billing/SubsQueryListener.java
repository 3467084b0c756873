package com.mobile.bizo.billing;

import com.android.billingclient.api.g;
import com.android.billingclient.api.p;
import com.android.billingclient.api.r;

import java.util.List;
import java.util.Map;

/**
 * Receives subscription details and moves them to the UI thread, together with the in-app map
 * collected so far.
 */
class SubsQueryListener implements r {
    final InAppQueryRunnable runnable;
    final Map skuDetails;

    SubsQueryListener(InAppQueryRunnable inAppQueryRunnable, Map newSkuDetails) {
        this.runnable = inAppQueryRunnable;
        this.skuDetails = newSkuDetails;
    }

    @Override
    public void a(g result, List<p> details) {
        runnable.listener.activity.runOnUiThread(new SubsQueryRunnable(this, result, details));
    }
}
