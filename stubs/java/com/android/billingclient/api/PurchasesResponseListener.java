/*
 * Stand-in for Google Play Billing's PurchasesResponseListener: gets the owned (not yet consumed)
 * purchases asked for with BillingClient.queryPurchasesAsync.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
	void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
