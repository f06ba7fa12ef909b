/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the Service the push service
 * hands messages and new tokens to. Nothing here talks to a push service; whoever plays it calls
 * onMessageReceived / onNewToken on the service (WLFirebaseMessagingService overrides both).
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
	public FirebaseMessagingService() {
		super();
	}

	public void onMessageReceived(RemoteMessage message) {
	}

	public void onNewToken(String token) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
