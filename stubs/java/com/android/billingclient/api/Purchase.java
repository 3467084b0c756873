// Stand-in for the Play Billing Library 4.0 (Play Store not reachable here): setup succeeds, nothing is owned,
// every product asked for is on sale and a launched purchase is cancelled.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class Purchase {
	private final String originalJson;
	private final String signature;
	private final JSONObject json;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		this.json = new JSONObject(jsonPurchaseInfo);
	}

	/** 1 (purchased), or 2 (pending) when the JSON's purchaseState is 4. */
	public int getPurchaseState() {
		return json.optInt("purchaseState", 0) == 4 ? 2 : 1;
	}

	public ArrayList<String> getSkus() {
		ArrayList<String> skus = new ArrayList<>();
		JSONArray productIds = json.optJSONArray("productIds");
		if (productIds != null) {
			for (int i = 0; i < productIds.length(); i++) {
				skus.add(productIds.optString(i));
			}
		} else if (json.has("productId")) {
			skus.add(json.optString("productId"));
		}
		return skus;
	}

	public String getPurchaseToken() {
		return json.optString("purchaseToken");
	}

	public boolean isAcknowledged() {
		return json.optBoolean("acknowledged");
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}
}
