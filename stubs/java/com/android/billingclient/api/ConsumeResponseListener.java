/*
 * Stand-in for Google Play Billing's ConsumeResponseListener: gets the outcome of
 * BillingClient.consumeAsync with the purchase token that was asked to be consumed.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
	void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
