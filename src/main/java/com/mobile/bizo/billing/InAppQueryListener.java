/*
 * Receives the answer to the in-app details query from queryInventoryAsync and moves it to the UI
 * thread in an InAppQueryRunnable.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

class InAppQueryListener implements SkuDetailsResponseListener {
    final BillingLibActivity activity;
    final BillingLibActivity.InventoryCallback callback;
    /**
     * Subscription skus held for the second query, which InAppQueryRunnable sends after the in-app
     * answer.
     */
    final List subsSkus;

    InAppQueryListener(BillingLibActivity billingLibActivity, BillingLibActivity.InventoryCallback inventoryCallback, List subsSkus) {
        this.activity = billingLibActivity;
        this.callback = inventoryCallback;
        this.subsSkus = subsSkus;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> details) {
        activity.runOnUiThread(new InAppQueryRunnable(this, result, details));
    }
}
