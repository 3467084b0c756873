package com.android.billingclient.api;

/** Makes the billing stand-in answer as the store would, from test code only. */
public class BillingTestData {
	public static void completeNextFlowWith(Purchase purchase) {
		BillingClient.nextFlowPurchases.add(purchase);
	}

	/** False once a purchase flow has been launched. */
	public static boolean isNextFlowPending() {
		return !BillingClient.nextFlowPurchases.isEmpty();
	}

	public static void clear() {
		BillingClient.nextFlowPurchases.clear();
	}
}
