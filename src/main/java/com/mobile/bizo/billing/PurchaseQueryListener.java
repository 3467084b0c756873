/*
 * First stage of queryPurchases: on success it adds in-app purchases to the shared list, and in
 * every case it then starts the subscription purchase query, which finishes the list. A failed
 * in-app query is logged, leaving only subscriptions in the result.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.mobile.bizo.common.Log;

import java.util.List;

class PurchaseQueryListener implements PurchasesResponseListener {
    final BillingLibActivity activity;
    final List purchases;
    final BillingLibActivity.PurchasesCallback callback;

    PurchaseQueryListener(BillingLibActivity billingLibActivity, List purchases, BillingLibActivity.PurchasesCallback purchasesCallback) {
        this.activity = billingLibActivity;
        this.purchases = purchases;
        this.callback = purchasesCallback;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchaseList) {
        if (result.getResponseCode() == 0) {
            // This is the list created in queryPurchases, so in-app entries come before
            // subscription ones.
            purchases.addAll(purchaseList);
        } else {
            Log.e("BillingLibActivity", "Querying in app purchases has failed. " + result.getDebugMessage());
        }
        activity.billingClient.queryPurchasesAsync("subs", new SubsPurchaseQueryListener(this));
    }
}
