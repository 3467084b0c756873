package com.mobile.bizo.billing;

import com.android.billingclient.api.g;
import com.android.billingclient.api.p;
import com.android.billingclient.api.r;

import java.util.List;

/**
 * Holds the callback and subsSkus so the chained subscription query can run once the in-app result
 * arrives.
 */
class InAppQueryListener implements r {
    final BillingLibActivity activity;
    final BillingLibActivity.InventoryCallback callback;
    final List subsSkus;

    InAppQueryListener(BillingLibActivity billingLibActivity, BillingLibActivity.InventoryCallback inventoryCallback, List list) {
        this.activity = billingLibActivity;
        this.callback = inventoryCallback;
        this.subsSkus = list;
    }

    @Override
    public void a(g result, List<p> details) {
        activity.runOnUiThread(new InAppQueryRunnable(this, result, details));
    }
}
