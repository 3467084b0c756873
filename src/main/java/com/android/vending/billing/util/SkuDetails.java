/*
 * Parses the store JSON of one item once, in the constructor, into its sku, display price and
 * price in micros. A missing field becomes an empty string or 0 through optString and optLong, so
 * only JSON that cannot be parsed throws.
 */
package com.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store details of one item, from the JSON the billing service returns.
 */
public class SkuDetails {
    private final String sku;
    private final String price;
    private final long priceAmountMicros;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.optString("productId");
        price = o.optString("price");
        // This is the price times one million, so 1.99 arrives as 1990000.
        priceAmountMicros = o.optLong("price_amount_micros");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }
}
