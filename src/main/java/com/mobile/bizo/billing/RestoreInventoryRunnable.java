/*
 * Last step of the restore that runs after setup: copies the queried inventory, treating null as
 * empty, and passes it with the restored purchases to onInventoryQueried.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.SkuDetails;

import java.util.HashMap;
import java.util.Map;

class RestoreInventoryRunnable implements Runnable {
    final RestoreInventoryCallback callback;
    final Map inventory;

    RestoreInventoryRunnable(RestoreInventoryCallback callback, Map inventory) {
        this.callback = callback;
        this.inventory = inventory;
    }

    @Override
    public void run() {
        // A fresh map, so the hook never gets null and cannot change the map the chain built.
        Map<String, SkuDetails> inventory = new HashMap<>();
        Map newInventory = this.inventory;
        if (newInventory != null) {
            inventory.putAll(newInventory);
        }
        BillingLibActivity billingLibActivity = callback.purchasesCallback.runnable.listener.activity;
        billingLibActivity.onInventoryQueried(inventory, callback.purchases);
    }
}
