/*
 * Wraps android.util.Log: d, i, v and w log only when debugLogFlag is true, and because it is a
 * false constant they output nothing, while e always logs.
 */
package jp.co.bririnix.android.connect;

import android.util.Log;

public class DebugLog {
	public static final boolean debugLogFlag = false;
	public static final boolean debugPointPurchaseBrowserCheckFlag = false;

	public static void d(String tag, String msg) {
		if (debugLogFlag)
			Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (debugLogFlag)
			Log.i(tag, msg);
	}

	public static void v(String tag, String msg) {
		if (debugLogFlag)
			Log.v(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (debugLogFlag)
			Log.w(tag, msg);
	}

}
