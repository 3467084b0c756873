/*
 * Second stage of queryPurchases: appends subscription purchases to the list that already holds
 * the in-app ones and logs a failed query. Only when the caller gave a callback does it post a
 * DeliverPurchasesRunnable to the UI thread; otherwise nothing is posted.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.mobile.bizo.common.Log;

import java.util.List;

class SubsPurchaseQueryListener implements PurchasesResponseListener {
    final PurchaseQueryListener queryListener;

    SubsPurchaseQueryListener(PurchaseQueryListener purchaseQueryListener) {
        this.queryListener = purchaseQueryListener;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchaseList) {
        if (result.getResponseCode() == 0) {
            queryListener.purchases.addAll(purchaseList);
        } else {
            Log.e("BillingLibActivity", "Querying sub purchases has failed. " + result.getDebugMessage());
        }
        if (queryListener.callback != null) {
            queryListener.activity.runOnUiThread(new DeliverPurchasesRunnable(this));
        }
    }
}
