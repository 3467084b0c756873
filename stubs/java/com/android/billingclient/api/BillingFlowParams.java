// Stand-in for the Play Billing Library 4.0 (Play Store not reachable here): setup succeeds, nothing is owned,
// every product asked for is on sale and a launched purchase is cancelled.
package com.android.billingclient.api;

public final class BillingFlowParams {
	final SkuDetails skuDetails;

	private BillingFlowParams(SkuDetails skuDetails) {
		this.skuDetails = skuDetails;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private SkuDetails skuDetails;

		private Builder() {
		}

		public Builder setSkuDetails(SkuDetails skuDetails) {
			this.skuDetails = skuDetails;
			return this;
		}

		public BillingFlowParams build() {
			return new BillingFlowParams(skuDetails);
		}
	}
}
