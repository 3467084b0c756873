package com.mobile.bizo.billing;

import com.android.billingclient.api.g;
import com.android.billingclient.api.k;
import com.android.billingclient.api.m;
import com.mobile.bizo.common.Log;

import java.util.List;

/**
 * First half of queryPurchases: collects in-app purchases into a list shared by reference with
 * SubsPurchaseQueryListener, then starts the subscription query, which delivers the combined list.
 */
class PurchaseQueryListener implements m {
    final BillingLibActivity activity;
    final List purchases;
    final BillingLibActivity.PurchasesCallback callback;

    PurchaseQueryListener(BillingLibActivity billingLibActivity, List list, BillingLibActivity.PurchasesCallback purchasesCallback) {
        this.activity = billingLibActivity;
        this.purchases = list;
        this.callback = purchasesCallback;
    }

    @Override
    public void a(g result, List<k> purchaseList) {
        if (result.b() == 0) {
            purchases.addAll(purchaseList);
        } else {
            Log.e("BillingLibActivity", "Querying in app purchases has failed. " + result.a());
        }
        // Chained even after an in-app failure, so the callback is still reached.
        activity.billingClient.a("subs", new SubsPurchaseQueryListener(this));
    }
}
