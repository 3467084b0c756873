/*
 * Inventory step of the restore that runs after setup: when queryInventoryAsync answers, it posts
 * a RestoreInventoryRunnable to the UI thread with the inventory and the purchases received
 * earlier. The failure reason is dropped.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.SkuDetails;

import java.util.List;
import java.util.Map;

class RestoreInventoryCallback implements BillingLibActivity.InventoryCallback {
    final RestorePurchasesCallback purchasesCallback;
    final List purchases;

    RestoreInventoryCallback(RestorePurchasesCallback restorePurchasesCallback, List newPurchases) {
        this.purchasesCallback = restorePurchasesCallback;
        this.purchases = newPurchases;
    }

    @Override
    public void onInventoryReceived(Map<String, SkuDetails> inventory, String failReason) {
        purchasesCallback.runnable.listener.activity.runOnUiThread(new RestoreInventoryRunnable(this, inventory));
    }
}
