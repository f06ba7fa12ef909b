/*
 * Stand-in for Google Play services' Task: the answer of an asynchronous call. Only
 * addOnSuccessListener is used (Eko, on FirebaseMessaging.getToken()); the stand-ins that hand out
 * a Task subclass it.
 */
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
	/** Calls listener with the result once the task has succeeded; returns this task. */
	public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);
}
