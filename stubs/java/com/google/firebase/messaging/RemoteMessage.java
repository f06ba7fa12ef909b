/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: a push message with its data payload.
 * Whoever plays the push service builds one with new RemoteMessage.Builder(to).setData(map).build()
 * and hands it to the service's onMessageReceived.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
	private final Map<String, String> mData;

	private RemoteMessage(Map<String, String> data) {
		mData = Collections.unmodifiableMap(new HashMap<String, String>(data));
	}

	/** The message's data payload (empty, never null, when it has none). */
	public Map<String, String> getData() {
		return mData;
	}

	public static class Builder {
		private final Map<String, String> mData = new HashMap<>();

		/** to: the destination the sender addresses (kept by nothing here). */
		public Builder(String to) {
		}

		public Builder setData(Map<String, String> data) {
			mData.clear();
			if (data != null) {
				mData.putAll(data);
			}
			return this;
		}

		public RemoteMessage build() {
			return new RemoteMessage(mData);
		}
	}
}
