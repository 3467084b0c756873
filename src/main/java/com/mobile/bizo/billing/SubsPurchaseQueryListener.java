package com.mobile.bizo.billing;

import com.android.billingclient.api.g;
import com.android.billingclient.api.k;
import com.android.billingclient.api.m;
import com.mobile.bizo.common.Log;

import java.util.List;

/**
 * Second half of queryPurchases: appends subscription purchases to the shared list. A failure only
 * logs, so the callback still gets the in-app results.
 */
class SubsPurchaseQueryListener implements m {
    final PurchaseQueryListener queryListener;

    SubsPurchaseQueryListener(PurchaseQueryListener purchaseQueryListener) {
        this.queryListener = purchaseQueryListener;
    }

    @Override
    public void a(g result, List<k> purchaseList) {
        if (result.b() == 0) {
            queryListener.purchases.addAll(purchaseList);
        } else {
            Log.e("BillingLibActivity", "Querying sub purchases has failed. " + result.a());
        }
        // Delivery of the combined list is posted to the UI thread.
        if (queryListener.callback != null) {
            queryListener.activity.runOnUiThread(new DeliverPurchasesRunnable(this));
        }
    }
}
