/*
 * Stand-in for Google Play Billing's BillingResult: the response code of a store call (the codes
 * are in BillingClient.BillingResponseCode).
 */
package com.android.billingclient.api;

public class BillingResult {
	/**
	 * Only the code; the real class also carries a debug message.
	 */
	private final int mResponseCode;

	BillingResult(int responseCode) {
		mResponseCode = responseCode;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	@Override
	public String toString() {
		return "BillingResult{responseCode=" + mResponseCode + "}";
	}
}
