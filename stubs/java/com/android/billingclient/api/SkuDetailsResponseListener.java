/*
 * Stand-in for Google Play Billing's SkuDetailsResponseListener: gets the product details asked
 * for with BillingClient.querySkuDetailsAsync (the list is null when the call failed).
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
	void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
