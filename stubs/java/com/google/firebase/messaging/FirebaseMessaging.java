/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging. Getting a real token needs Google's
 * servers, so the stand-in hands out a local one: made once per process ("local-fcm-" and a random
 * UUID) and kept. getToken() answers with a Task that is already successful; its success
 * listeners are posted to the main looper.
 */
package com.google.firebase.messaging;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
	private static FirebaseMessaging sInstance;
	private static String sToken;

	private FirebaseMessaging() {
	}

	public static synchronized FirebaseMessaging getInstance() {
		if (sInstance == null) {
			sInstance = new FirebaseMessaging();
		}
		return sInstance;
	}

	public Task<String> getToken() {
		return new DoneTask<String>(localToken());
	}

	private static synchronized String localToken() {
		if (sToken == null) {
			sToken = "local-fcm-" + UUID.randomUUID().toString();
		}
		return sToken;
	}

	/** A task that has already succeeded with its result. */
	private static class DoneTask<T> extends Task<T> {
		private final T mResult;

		DoneTask(T result) {
			mResult = result;
		}

		@Override
		public Task<T> addOnSuccessListener(final OnSuccessListener<? super T> listener) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onSuccess(mResult);
				}
			});
			return this;
		}
	}
}
