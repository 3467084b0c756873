package com.android.billingclient.api;

import org.json.JSONException;

import java.util.ArrayList;

/** Makes the billing stand-in answer as the store would, from test code only. */
public class BillingTestData {
	public static void sell(String skuType, String sku) throws JSONException {
		BillingClient.productDetails.computeIfAbsent(skuType, t -> new ArrayList<>())
				.add(new SkuDetails("{\"productId\":\"" + sku + "\",\"price\":\"1.99\",\"price_amount_micros\":1990000}"));
	}

	public static void own(String skuType, Purchase purchase) {
		BillingClient.ownedPurchases.computeIfAbsent(skuType, t -> new ArrayList<>()).add(purchase);
	}

	public static void completeNextFlowWith(Purchase purchase) {
		BillingClient.nextFlowPurchases.add(purchase);
	}

	/** False once a purchase flow has been launched. */
	public static boolean isNextFlowPending() {
		return !BillingClient.nextFlowPurchases.isEmpty();
	}

	public static void clear() {
		BillingClient.ownedPurchases.clear();
		BillingClient.productDetails.clear();
		BillingClient.nextFlowPurchases.clear();
	}
}
