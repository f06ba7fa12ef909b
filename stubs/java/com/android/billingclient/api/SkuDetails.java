/*
 * Stand-in for Google Play Billing's SkuDetails: one product of the store's catalog. Its JSON has
 * productId, type, price (the price text), price_amount_micros, price_currency_code, title and
 * description; PointPurchaseActivity2 reads productId, price_amount_micros and price_currency_code.
 */
package com.android.billingclient.api;

public class SkuDetails {
	private final String mSku;
	private final String mOriginalJson;

	SkuDetails(String sku, String originalJson) {
		mSku = sku;
		mOriginalJson = originalJson;
	}

	public String getSku() {
		return mSku;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	@Override
	public String toString() {
		return "SkuDetails: " + mOriginalJson;
	}
}
