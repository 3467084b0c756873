// Stand-in for the Play Billing Library 4.0 (Play Store not reachable here): setup succeeds, nothing is owned,
// every product asked for is on sale and a launched purchase is cancelled.
// Tests (in this package) may fill the package-private list to make a purchase complete, and read the launched products.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
	public interface BillingResponseCode {
		int OK = 0;
		int USER_CANCELED = 1;
	}

	/** Purchases the next launched flow completes with; test hook (empty: the user cancels). */
	static final List<Purchase> nextFlowPurchases = new ArrayList<>();
	/** Products of the launched purchase flows, in order; test record. */
	static final List<String> launchedProducts = new ArrayList<>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final PurchasesUpdatedListener purchasesUpdatedListener;
	private boolean ready;

	private BillingClient(PurchasesUpdatedListener listener) {
		purchasesUpdatedListener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static final class Builder {
		private PurchasesUpdatedListener listener;

		private Builder() {
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	private static BillingResult ok() {
		return new BillingResult(BillingResponseCode.OK, "");
	}

	public boolean isReady() {
		return ready;
	}

	public void startConnection(BillingClientStateListener listener) {
		handler.post(() -> {
			ready = true;
			listener.onBillingSetupFinished(ok());
		});
	}

	public void endConnection() {
		ready = false;
	}

	public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
		handler.post(() -> listener.onConsumeResponse(ok(), params.getPurchaseToken()));
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
		handler.post(() -> listener.onAcknowledgePurchaseResponse(ok()));
	}

	public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
		handler.post(() -> listener.onQueryPurchasesResponse(ok(), new ArrayList<>()));
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
		// Every named product is on sale at one price.
		List<SkuDetails> details = new ArrayList<>();
		for (String sku : params.getSkusList()) {
			try {
				details.add(new SkuDetails(new JSONObject().put("productId", sku)
						.put("price", "$1.99").put("price_amount_micros", 1990000).toString()));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		handler.post(() -> listener.onSkuDetailsResponse(ok(), details));
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		launchedProducts.add(params.skuDetails.getSku());
		List<Purchase> purchases = new ArrayList<>(nextFlowPurchases);
		nextFlowPurchases.clear();
		handler.post(() -> {
			if (purchasesUpdatedListener == null) {
				return;
			}
			if (purchases.isEmpty()) {
				purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null);
			} else {
				purchasesUpdatedListener.onPurchasesUpdated(ok(), purchases);
			}
		});
		return ok();
	}
}
