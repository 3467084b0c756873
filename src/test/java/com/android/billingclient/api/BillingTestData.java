package com.android.billingclient.api;

import java.util.ArrayList;

/** Makes the billing stand-in answer as the store would, from test code only. */
public class BillingTestData {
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
		BillingClient.nextFlowPurchases.clear();
	}
}
