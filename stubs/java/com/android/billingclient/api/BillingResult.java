// Stand-in for the Play Billing Library 4.0 (Play Store not reachable here): setup succeeds, nothing is owned,
// every product asked for is on sale and a launched purchase is cancelled.
package com.android.billingclient.api;

public final class BillingResult {
	private final int responseCode;
	private final String debugMessage;

	BillingResult(int responseCode, String debugMessage) {
		this.responseCode = responseCode;
		this.debugMessage = debugMessage;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getDebugMessage() {
		return debugMessage;
	}
}
