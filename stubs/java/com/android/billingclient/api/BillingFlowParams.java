/*
 * Stand-in for Google Play Billing's BillingFlowParams: what BillingClient.launchBillingFlow sells
 * (the product's SkuDetails) and the account id the app attaches to the purchase (the payment id
 * here; it comes back in the purchase's JSON as "obfuscatedAccountId").
 */
package com.android.billingclient.api;

public class BillingFlowParams {
	final SkuDetails skuDetails;
	final String obfuscatedAccountId;

	private BillingFlowParams(SkuDetails skuDetails, String obfuscatedAccountId) {
		this.skuDetails = skuDetails;
		this.obfuscatedAccountId = obfuscatedAccountId;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private SkuDetails mSkuDetails;
		private String mObfuscatedAccountId;

		private Builder() {
		}

		public Builder setSkuDetails(SkuDetails skuDetails) {
			mSkuDetails = skuDetails;
			return this;
		}

		public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
			mObfuscatedAccountId = obfuscatedAccountId;
			return this;
		}

		/**
		 * Builds even with no SkuDetails; the real builder throws IllegalArgumentException then,
		 * while here launchBillingFlow answers DEVELOPER_ERROR.
		 */
		public BillingFlowParams build() {
			return new BillingFlowParams(mSkuDetails, mObfuscatedAccountId);
		}
	}
}
