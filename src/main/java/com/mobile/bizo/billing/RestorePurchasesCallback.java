package com.mobile.bizo.billing;

import com.android.billingclient.api.k;

import java.util.List;

/**
 * After the setup restore lists purchases, queries the full inventory, then passes both to
 * onInventoryQueried.
 */
class RestorePurchasesCallback implements BillingLibActivity.PurchasesCallback {
    final SetupFinishedRunnable runnable;

    RestorePurchasesCallback(SetupFinishedRunnable setupFinishedRunnable) {
        this.runnable = setupFinishedRunnable;
    }

    @Override
    public void onPurchasesReceived(List<k> purchases) {
        runnable.listener.activity.queryInventoryAsync(new RestoreInventoryCallback(this, purchases));
    }
}
