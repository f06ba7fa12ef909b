/*
 * Stand-in for Google Play services' OnSuccessListener: called with a Task's result when the task
 * succeeds (Eko reads the push token this way).
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
	void onSuccess(TResult result);
}
