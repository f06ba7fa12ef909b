/*
 * Stand-in for Adjust's Adjust facade (ad attribution). Nothing is sent anywhere: tracked events
 * are recorded in process-wide state that a test reads through the *ForTests methods below.
 */
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.List;

public class Adjust {
	private static final List<AdjustEvent> sEvents = new ArrayList<>();

	private Adjust() {
	}

	/** The session calls below only matter to the real service. */
	public static void onCreate(AdjustConfig config) {
	}

	public static void onResume() {
	}

	public static void onPause() {
	}

	public static synchronized void trackEvent(AdjustEvent event) {
		if (event != null) {
			sEvents.add(event);
		}
	}

	// ---- test hooks: what the app handed to Adjust ----

	/** Event tokens tracked so far, oldest first. */
	public static synchronized List<String> trackedEventTokensForTests() {
		List<String> tokens = new ArrayList<>();
		for (AdjustEvent e : sEvents) {
			tokens.add(e.eventToken);
		}
		return tokens;
	}

	/** Forgets every tracked event. */
	public static synchronized void resetForTests() {
		sEvents.clear();
	}
}
