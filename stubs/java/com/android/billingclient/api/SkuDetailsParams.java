// Stand-in for the Play Billing Library 4.0 (Play Store not reachable here): setup succeeds, nothing is owned,
// every product asked for is on sale and a launched purchase is cancelled.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams {
	private final List<String> skusList;

	private SkuDetailsParams(List<String> skusList) {
		this.skusList = skusList;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public List<String> getSkusList() {
		return skusList;
	}

	public static final class Builder {
		private List<String> skusList = new ArrayList<>();

		private Builder() {
		}

		public Builder setType(String type) {
			return this;
		}

		public Builder setSkusList(List<String> skusList) {
			this.skusList = new ArrayList<>(skusList);
			return this;
		}

		public SkuDetailsParams build() {
			return new SkuDetailsParams(skusList);
		}
	}
}
