package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** Makes the billing stand-in answer as the store would, from test code only. */
public class BillingTestData {
	public static void completeNextFlowWith(Purchase purchase) {
		BillingClient.nextFlowPurchases.add(purchase);
	}

	/** The products of the purchase flows launched since the last clear, in order. */
	public static List<String> launchedProducts() {
		return new ArrayList<>(BillingClient.launchedProducts);
	}

	public static void clear() {
		BillingClient.nextFlowPurchases.clear();
		BillingClient.launchedProducts.clear();
	}
}
