package jp.co.bririnix.android.connect;

import android.util.Log;

/**
 * d, i, v and w log only when debugLogFlag is true, while e always logs.
 */
public class DebugLog {
	public static final boolean debugLogFlag = false;
	public static final boolean debugPointPurchaseBrouwserCheckFlag = false;

	public static void d(String arg0, String arg1) {
		if (debugLogFlag)
			Log.d(arg0, arg1);
	}

	public static void e(String arg0, String arg1) {
		Log.e(arg0, arg1);
	}

	public static void i(String arg0, String arg1) {
		if (debugLogFlag)
			Log.i(arg0, arg1);
	}

	public static void v(String arg0, String arg1) {
		if (debugLogFlag)
			Log.v(arg0, arg1);
	}

	public static void w(String arg0, String arg1) {
		if (debugLogFlag)
			Log.w(arg0, arg1);
	}

}
