/*
 * Builds a map from the in-app details answer and, if the client is still ready, starts the
 * subscription query whose listener carries that map on. A failed in-app query is only logged: the
 * chain continues with an empty map, so subscription details can still arrive.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.mobile.bizo.common.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Runs on the UI thread: collects in-app details keyed by detail.getSku(), then chains the subscription
 * query and carries the map forward.
 */
class InAppQueryRunnable implements Runnable {
    final InAppQueryListener listener;
    final BillingResult result;
    final List details;

    InAppQueryRunnable(InAppQueryListener newListener, BillingResult newResult, List detailList) {
        this.listener = newListener;
        this.result = newResult;
        this.details = detailList;
    }

    @Override
    public void run() {
        Map<String, SkuDetails> skuDetails = new HashMap<>();
        BillingResult result = this.result;
        // A null result and a nonzero code both count as failure.
        if (result == null || result.getResponseCode() != 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("Querying in app items has failed. ");
            sb.append(result != null ? result.getDebugMessage() : "Unknown reason");
            Log.e("BillingLibActivity", sb.toString());
        } else {
            List details = this.details;
            if (details != null) {
                Iterator it = details.iterator();
                while (it.hasNext()) {
                    SkuDetails detail = (SkuDetails) it.next();
                    // If a sku repeats in the list, the last details for it win.
                    skuDetails.put(detail.getSku(), detail);
                }
            }
        }
        // Checked again because the client may disconnect during the in-app query; the in-app
        // details already collected are then dropped and the callback gets null.
        if (!listener.activity.isBillingReady()) {
            Log.e("BillingLibActivity", "QueryInventory: Billing not ready");
            BillingLibActivity.InventoryCallback callback = listener.callback;
            if (callback != null) {
                callback.onInventoryReceived(null, "Billing not ready");
                return;
            }
            return;
        }
        SkuDetailsParams.Builder queryParams = SkuDetailsParams.newBuilder();
        queryParams.setType("subs");
        queryParams.setSkusList(listener.subsSkus);
        // The same map instance is passed on, so SubsQueryRunnable adds the subscription details
        // to it.
        listener.activity.billingClient.querySkuDetailsAsync(queryParams.build(), new SubsQueryListener(this, skuDetails));
    }
}
