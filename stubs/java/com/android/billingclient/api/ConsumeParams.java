// Stand-in for the Play Billing Library 4.0 (Play Store not reachable here): setup succeeds, nothing is owned,
// every product asked for is on sale and a launched purchase is cancelled.
package com.android.billingclient.api;

public final class ConsumeParams {
	private final String purchaseToken;

	private ConsumeParams(String purchaseToken) {
		this.purchaseToken = purchaseToken;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	public static final class Builder {
		private String purchaseToken;

		private Builder() {
		}

		public Builder setPurchaseToken(String purchaseToken) {
			this.purchaseToken = purchaseToken;
			return this;
		}

		public ConsumeParams build() {
			return new ConsumeParams(purchaseToken);
		}
	}
}
