/*
 * Stand-in for Adjust's AdjustEvent: an event token, optionally with revenue and its currency
 * (PointPurchaseActivity2 sets revenue; BrowserActivity tracks plain tokens).
 */
package com.adjust.sdk;

public class AdjustEvent {
	final String eventToken;

	public AdjustEvent(String eventToken) {
		this.eventToken = eventToken;
	}

	/**
	 * Ignores both arguments; the real AdjustEvent keeps the revenue and currency.
	 */
	public void setRevenue(double revenue, String currency) {
	}
}
