/*
 * Runs after the setup-time restore has handled its purchases; it then queries the full configured
 * inventory and passes those purchases along.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

class RestorePurchasesCallback implements BillingLibActivity.PurchasesCallback {
    final SetupFinishedRunnable runnable;

    RestorePurchasesCallback(SetupFinishedRunnable setupFinishedRunnable) {
        this.runnable = setupFinishedRunnable;
    }

    @Override
    public void onPurchasesReceived(List<Purchase> purchases) {
        runnable.listener.activity.queryInventoryAsync(new RestoreInventoryCallback(this, purchases));
    }
}
