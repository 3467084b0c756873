/*
 * Finishes the inventory chain by caching the merged map in the activity and then handing it to
 * the caller. Even when both queries fail, the caller gets a non-null, possibly empty map and a
 * null reason.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.mobile.bizo.common.Log;

import java.util.Iterator;
import java.util.List;

/**
 * Last step of queryInventoryAsync, run on the UI thread: adds subscription details, keyed by
 * detail.getSku(), to the map that already holds the in-app details.
 */
class SubsQueryRunnable implements Runnable {
    final SubsQueryListener query;
    final BillingResult result;
    final List details;

    SubsQueryRunnable(SubsQueryListener newQuery, BillingResult newResult, List newDetails) {
        this.query = newQuery;
        this.result = newResult;
        this.details = newDetails;
    }

    @Override
    public void run() {
        BillingResult result = this.result;
        if (result == null || result.getResponseCode() != 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("Querying subs items has failed. ");
            sb.append(result != null ? result.getDebugMessage() : "Unknown reason");
            Log.e("BillingLibActivity", sb.toString());
        } else {
            List details = this.details;
            if (details != null) {
                Iterator it = details.iterator();
                while (it.hasNext()) {
                    SkuDetails detail = (SkuDetails) it.next();
                    // If an in-app and a subscription detail share a sku, the subscription one
                    // wins because it is put later.
                    query.skuDetails.put(detail.getSku(), detail);
                }
            }
        }
        // Cached before the callback runs, so later purchase(String, boolean) calls for these skus
        // skip the query.
        query.runnable.listener.activity.updateSkuDetailsMap(query.skuDetails);
        BillingLibActivity.InventoryCallback callback = query.runnable.listener.callback;
        if (callback != null) {
            // The reason is always null here; callers see a failed query only as missing skus.
            callback.onInventoryReceived(query.skuDetails, null);
        }
    }
}
