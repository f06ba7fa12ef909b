/*
 * Stand-in for Google Play Billing's PurchasesUpdatedListener: gets the outcome of a purchase flow
 * started with BillingClient.launchBillingFlow (purchases is null unless the code is OK).
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
	void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
