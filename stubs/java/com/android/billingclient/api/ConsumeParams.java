/*
 * Stand-in for Google Play Billing's ConsumeParams: names the purchase (by its token) that
 * BillingClient.consumeAsync consumes.
 */
package com.android.billingclient.api;

public class ConsumeParams {
	final String purchaseToken;

	private ConsumeParams(String purchaseToken) {
		this.purchaseToken = purchaseToken;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private String mPurchaseToken;

		private Builder() {
		}

		public Builder setPurchaseToken(String purchaseToken) {
			mPurchaseToken = purchaseToken;
			return this;
		}

		/**
		 * Builds with a null token, which the real builder rejects by throwing.
		 */
		public ConsumeParams build() {
			return new ConsumeParams(mPurchaseToken);
		}
	}
}
