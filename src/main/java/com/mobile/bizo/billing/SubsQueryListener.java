/*
 * Receives the answer to the subscription details query and posts a SubsQueryRunnable to the UI
 * thread.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;
import java.util.Map;

class SubsQueryListener implements SkuDetailsResponseListener {
    final InAppQueryRunnable runnable;
    /**
     * The map built by InAppQueryRunnable; the reference is shared, so subscription entries land
     * in the map that holds the in-app details.
     */
    final Map skuDetails;

    SubsQueryListener(InAppQueryRunnable inAppQueryRunnable, Map newSkuDetails) {
        this.runnable = inAppQueryRunnable;
        this.skuDetails = newSkuDetails;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> details) {
        runnable.listener.activity.runOnUiThread(new SubsQueryRunnable(this, result, details));
    }
}
