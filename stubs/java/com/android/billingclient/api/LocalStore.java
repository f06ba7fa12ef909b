/*
 * Part of the stand-in for Google Play Billing (not a class of the library): the store's state,
 * shared by every BillingClient of the process. It holds the catalog (product id -> points, price
 * text, price in micros, bonus points), the purchases that are owned and not yet consumed, and the
 * test switches that BillingClient.TestStore sets.
 *
 * The catalog is read from the file named by the system property "stub.billing.catalog" if it is
 * set, else from "stubs/billing-catalog.txt" relative to the working directory. File format, one product a line, fields
 * separated by a TAB, UTF-8; blank lines and lines starting with '#' are skipped:
 *   productId  points  priceText  priceMicros  bonus
 * Every price is in JPY.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class LocalStore {
	static final String CATALOG_PROPERTY = "stub.billing.catalog";
	static final String CATALOG_FILE = "stubs/billing-catalog.txt";
	static final String CURRENCY = "JPY";

	static final class Product {
		final String id;
		final int points;
		final String priceText;
		final long priceMicros;
		final int bonus;

		Product(String id, int points, String priceText, long priceMicros, int bonus) {
			this.id = id;
			this.points = points;
			this.priceText = priceText;
			this.priceMicros = priceMicros;
			this.bonus = bonus;
		}
	}

	private static Map<String, Product> sCatalog;
	private static final List<Purchase> sOwned = new ArrayList<>();
	private static final List<String> sConsumedTokens = new ArrayList<>();
	private static final List<String> sLaunchedSkus = new ArrayList<>();
	private static boolean sPay = false;

	private LocalStore() {
	}

	// ---- catalog ----

	static synchronized Product product(String id) {
		if (sCatalog == null) {
			sCatalog = loadCatalog();
		}
		return (id == null) ? null : sCatalog.get(id);
	}

	private static Map<String, Product> loadCatalog() {
		String path = System.getProperty(CATALOG_PROPERTY);
		File file = new File(path != null && path.length() != 0 ? path : CATALOG_FILE);
		List<String> lines = new ArrayList<>();
		try (BufferedReader in = new BufferedReader(
				new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				lines.add(line);
			}
		} catch (IOException e) {
			throw new IllegalStateException("billing catalog " + file + " cannot be read", e);
		}
		Map<String, Product> catalog = new LinkedHashMap<>();
		for (String line : lines) {
			if (line.trim().length() == 0 || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\t");
			if (f.length < 5) {
				throw new IllegalStateException("billing catalog line has fewer than 5 fields: " + line);
			}
			Product p = new Product(f[0].trim(), Integer.parseInt(f[1].trim()), f[2].trim(),
					Long.parseLong(f[3].trim()), Integer.parseInt(f[4].trim()));
			catalog.put(p.id, p);
		}
		return catalog;
	}

	static SkuDetails skuDetails(Product p) {
		try {
			JSONObject json = new JSONObject();
			json.put("productId", p.id);
			json.put("type", BillingClient.SkuType.INAPP);
			json.put("price", p.priceText);
			json.put("price_amount_micros", p.priceMicros);
			json.put("price_currency_code", CURRENCY);
			json.put("title", p.points + " points");
			json.put("description", p.points + " points + " + p.bonus + " bonus points");
			return new SkuDetails(p.id, json.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- purchases ----

	/** Makes a purchase of sku and keeps it owned until it is consumed. */
	static synchronized Purchase buy(String packageName, String sku, String obfuscatedAccountId) {
		String token = "local-token-" + UUID.randomUUID().toString().replace("-", "");
		String orderId = "GPA.LOCAL-" + UUID.randomUUID().toString().toUpperCase();
		String json;
		try {
			JSONObject o = new JSONObject();
			o.put("orderId", orderId);
			o.put("packageName", (packageName == null) ? "" : packageName);
			o.put("productId", sku);
			o.put("purchaseTime", System.currentTimeMillis());
			o.put("purchaseState", 0);
			o.put("purchaseToken", token);
			if (obfuscatedAccountId != null) {
				o.put("obfuscatedAccountId", obfuscatedAccountId);
			}
			o.put("quantity", 1);
			o.put("acknowledged", false);
			json = o.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		Purchase purchase = new Purchase(json, sign(json), sku, token);
		sOwned.add(purchase);
		return purchase;
	}

	/** Standard Base64 of the SHA-256 digest of the JSON's UTF-8 bytes. */
	static String sign(String json) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			return Base64.getEncoder().encodeToString(md.digest(json.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static synchronized boolean owns(String sku) {
		for (Purchase p : sOwned) {
			if (p.sku.equals(sku)) {
				return true;
			}
		}
		return false;
	}

	static synchronized List<Purchase> owned() {
		return new ArrayList<>(sOwned);
	}

	/** Removes the purchase with that token; false when no owned purchase has it. */
	static synchronized boolean consume(String purchaseToken) {
		for (int i = 0; i < sOwned.size(); i++) {
			if (sOwned.get(i).purchaseToken.equals(purchaseToken)) {
				sOwned.remove(i);
				sConsumedTokens.add(purchaseToken);
				return true;
			}
		}
		return false;
	}

	static synchronized List<String> consumedTokens() {
		return new ArrayList<>(sConsumedTokens);
	}

	static synchronized void launched(String sku) {
		sLaunchedSkus.add(sku);
	}

	static synchronized List<String> launchedSkus() {
		return new ArrayList<>(sLaunchedSkus);
	}

	// ---- switches ----

	static synchronized boolean pays() {
		return sPay;
	}

	static synchronized void setPay(boolean pay) {
		sPay = pay;
	}

	static synchronized void reset() {
		sCatalog = null;
		sOwned.clear();
		sConsumedTokens.clear();
		sLaunchedSkus.clear();
		sPay = false;
	}
}
