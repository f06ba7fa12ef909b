/*
 * Stand-in for Google Play Billing's BillingClient: the store the app buys points from. There is
 * no store here, so it answers UNPAID: a purchase flow ends with USER_CANCELED (and no purchase)
 * at the PurchasesUpdatedListener. Only a test's own call, BillingClient.TestStore.setPay(true),
 * makes a flow pay: it then ends with OK and one Purchase of the chosen product, which stays owned
 * (queryPurchasesAsync returns it) until consumeAsync consumes it. A flow for a product that is
 * still owned ends with ITEM_ALREADY_OWNED.
 *
 * querySkuDetailsAsync answers from the catalog described in LocalStore (stubs/billing-catalog.txt
 * or the system property stub.billing.catalog). Every listener is called on the main looper
 * (posted to new Handler(Looper.getMainLooper())), never inside the call. Calls made before
 * startConnection or after endConnection answer SERVICE_DISCONNECTED.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

	public static final class BillingResponseCode {
		public static final int SERVICE_DISCONNECTED = -1;
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int BILLING_UNAVAILABLE = 3;
		public static final int DEVELOPER_ERROR = 5;
		public static final int ITEM_ALREADY_OWNED = 7;
		public static final int ITEM_NOT_OWNED = 8;

		private BillingResponseCode() {
		}
	}

	public static final class SkuType {
		public static final String INAPP = "inapp";

		private SkuType() {
		}
	}

	private final PurchasesUpdatedListener mListener;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private volatile boolean mConnected = false;

	private BillingClient(PurchasesUpdatedListener listener) {
		mListener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static final class Builder {
		private PurchasesUpdatedListener mListener;

		private Builder() {
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			mListener = listener;
			return this;
		}

		/**
		 * A no-op here. The real build() throws IllegalArgumentException unless this was called or
		 * when no listener is set; this build() accepts both.
		 */
		public Builder enablePendingPurchases() {
			return this;
		}

		public BillingClient build() {
			return new BillingClient(mListener);
		}
	}

	/**
	 * Connects at once and always posts OK. The real client binds to the Play Store service, can
	 * answer BILLING_UNAVAILABLE, and may later call onBillingServiceDisconnected, which this stub
	 * never calls.
	 */
	public void startConnection(final BillingClientStateListener listener) {
		mConnected = true;
		post(new Runnable() {
			@Override
			public void run() {
				listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
			}
		});
	}

	public void endConnection() {
		mConnected = false;
	}

	/**
	 * Shows no purchase screen and uses the activity only for its package name. The outcome is
	 * fixed from LocalStore at call time, whereas the real flow waits for the user.
	 */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		if (!mConnected) {
			return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
		}
		if (params == null || params.skuDetails == null
				|| LocalStore.product(params.skuDetails.getSku()) == null) {
			return new BillingResult(BillingResponseCode.DEVELOPER_ERROR);
		}
		final String sku = params.skuDetails.getSku();
		LocalStore.launched(sku);
		final int code;
		final List<Purchase> purchases;
		if (LocalStore.owns(sku)) {
			code = BillingResponseCode.ITEM_ALREADY_OWNED;
			purchases = null;
		} else if (!LocalStore.pays()) {
			code = BillingResponseCode.USER_CANCELED;
			purchases = null;
		} else {
			code = BillingResponseCode.OK;
			Purchase p = LocalStore.buy(activity.getPackageName(), sku, params.obfuscatedAccountId);
			purchases = Collections.singletonList(p);
		}
		final PurchasesUpdatedListener listener = mListener;
		if (listener != null) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onPurchasesUpdated(new BillingResult(code), purchases);
				}
			});
		}
		return new BillingResult(BillingResponseCode.OK);
	}

	public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
		final int code;
		final List<Purchase> purchases;
		if (!mConnected) {
			code = BillingResponseCode.SERVICE_DISCONNECTED;
			purchases = new ArrayList<>();
		} else if (SkuType.INAPP.equals(skuType)) {
			code = BillingResponseCode.OK;
			purchases = LocalStore.owned();
		} else {
			code = BillingResponseCode.OK;
			purchases = new ArrayList<>();
		}
		post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryPurchasesResponse(new BillingResult(code), purchases);
			}
		});
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
		final int code;
		final List<SkuDetails> details;
		if (!mConnected) {
			code = BillingResponseCode.SERVICE_DISCONNECTED;
			details = null;
		} else if (params == null || params.skus == null || params.type == null) {
			code = BillingResponseCode.DEVELOPER_ERROR;
			details = null;
		} else {
			code = BillingResponseCode.OK;
			details = new ArrayList<>();
			if (SkuType.INAPP.equals(params.type)) {
				for (String sku : params.skus) {
					LocalStore.Product p = LocalStore.product(sku);
					if (p != null) {
						details.add(LocalStore.skuDetails(p));
					}
				}
			}
		}
		post(new Runnable() {
			@Override
			public void run() {
				listener.onSkuDetailsResponse(new BillingResult(code), details);
			}
		});
	}

	public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
		final String token = (params == null) ? null : params.purchaseToken;
		final int code;
		if (!mConnected) {
			code = BillingResponseCode.SERVICE_DISCONNECTED;
		} else if (token == null || !LocalStore.consume(token)) {
			code = BillingResponseCode.ITEM_NOT_OWNED;
		} else {
			code = BillingResponseCode.OK;
		}
		post(new Runnable() {
			@Override
			public void run() {
				listener.onConsumeResponse(new BillingResult(code), token);
			}
		});
	}

	private void post(Runnable r) {
		mMainHandler.post(r);
	}

	/**
	 * Test hooks: the only way to make the store pay or to change what it holds. The state is
	 * process-wide (shared by every BillingClient); reset() brings back the defaults.
	 */
	public static final class TestStore {
		private TestStore() {
		}

		/** true: purchase flows pay (OK with a Purchase); false (the default): USER_CANCELED. */
		public static void setPay(boolean pay) {
			LocalStore.setPay(pay);
		}

		/**
		 * Adds an owned, unconsumed purchase of sku, as a purchase whose points were never added
		 * would be (the restore path). obfuscatedAccountId (the payment id) may be null.
		 */
		public static Purchase addOwnedPurchase(String packageName, String sku, String obfuscatedAccountId) {
			return LocalStore.buy(packageName, sku, obfuscatedAccountId);
		}

		/** Purchases owned and not consumed, oldest first. */
		public static List<Purchase> ownedPurchases() {
			return LocalStore.owned();
		}

		/** Purchase tokens consumed so far, oldest first. */
		public static List<String> consumedPurchaseTokens() {
			return LocalStore.consumedTokens();
		}

		/** Product ids of every purchase flow launched (paid or not), oldest first. */
		public static List<String> launchedSkus() {
			return LocalStore.launchedSkus();
		}

		/** Unpaid, nothing owned, consumed or launched; the catalog is read again. */
		public static void reset() {
			LocalStore.reset();
		}
	}
}
