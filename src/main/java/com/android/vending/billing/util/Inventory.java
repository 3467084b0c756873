/*
 * Collects what a billing query found: item details kept by sku, and the skus of verified
 * purchases in the order they were added. It is filled on a background thread by BillingActivity
 * and then handed to the UI thread.
 */
package com.android.vending.billing.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Item details and verified purchases (their skus) queried from the billing service.
 */
public class Inventory {
    /**
     * A later details object with the same sku replaces the earlier one.
     */
    private final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
    /**
     * Duplicates are kept, because addPurchase adds the same sku again each time it is called.
     */
    private final List<String> purchases = new ArrayList<String>();

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public List<String> getAllPurchases() {
        // Returns the live list, so callers see later additions.
        return purchases;
    }

    public void addSkuDetails(SkuDetails details) {
        skuDetails.put(details.getSku(), details);
    }

    public void addPurchase(String sku) {
        purchases.add(sku);
    }
}
