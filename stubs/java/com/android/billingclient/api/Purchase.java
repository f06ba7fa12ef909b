/*
 * Stand-in for Google Play Billing's Purchase: one purchase as the store reports it, its JSON and
 * the signature over that JSON. The JSON has orderId, packageName, productId, purchaseTime,
 * purchaseState (0), purchaseToken, quantity (1), acknowledged (false) and, when the flow had one,
 * obfuscatedAccountId. The signature is the standard Base64 (with padding, no line breaks) of the
 * SHA-256 digest of the JSON's UTF-8 bytes; there is no store key to sign with.
 */
package com.android.billingclient.api;

public class Purchase {
	private final String mOriginalJson;
	private final String mSignature;
	final String sku;
	final String purchaseToken;

	Purchase(String originalJson, String signature, String sku, String purchaseToken) {
		mOriginalJson = originalJson;
		mSignature = signature;
		this.sku = sku;
		this.purchaseToken = purchaseToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return "Purchase. Json: " + mOriginalJson;
	}
}
