/*
 * Stand-in for Adjust's Adjust facade (ad attribution). Nothing is sent anywhere: each call is
 * recorded in process-wide state that a test reads through the *ForTests methods below.
 */
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.List;

public class Adjust {
	private static AdjustConfig sConfig;
	private static int sResumeCount;
	private static int sPauseCount;
	private static final List<AdjustEvent> sEvents = new ArrayList<>();

	private Adjust() {
	}

	public static synchronized void onCreate(AdjustConfig config) {
		sConfig = config;
	}

	public static synchronized void onResume() {
		sResumeCount++;
	}

	public static synchronized void onPause() {
		sPauseCount++;
	}

	public static synchronized void trackEvent(AdjustEvent event) {
		if (event != null) {
			sEvents.add(event);
		}
	}

	// ---- test hooks: what the app handed to Adjust ----

	/** Environment given to onCreate, or null when onCreate was not called. */
	public static synchronized String environmentForTests() {
		return (sConfig == null) ? null : sConfig.environment;
	}

	/** App token given to onCreate, or null when onCreate was not called. */
	public static synchronized String appTokenForTests() {
		return (sConfig == null) ? null : sConfig.appToken;
	}

	public static synchronized int resumeCountForTests() {
		return sResumeCount;
	}

	public static synchronized int pauseCountForTests() {
		return sPauseCount;
	}

	/** Event tokens tracked so far, oldest first. */
	public static synchronized List<String> trackedEventTokensForTests() {
		List<String> tokens = new ArrayList<>();
		for (AdjustEvent e : sEvents) {
			tokens.add(e.eventToken);
		}
		return tokens;
	}

	/** Revenue of the n-th tracked event (oldest is 0), or null when it had none. */
	public static synchronized Double trackedRevenueForTests(int n) {
		return sEvents.get(n).revenue;
	}

	/** Currency of the n-th tracked event (oldest is 0), or null when it had none. */
	public static synchronized String trackedCurrencyForTests(int n) {
		return sEvents.get(n).currency;
	}

	/** Forgets everything recorded, the configuration included. */
	public static synchronized void resetForTests() {
		sConfig = null;
		sResumeCount = 0;
		sPauseCount = 0;
		sEvents.clear();
	}
}
