/*
 * Stand-in for SKT's ARM licence manager (the T-store licence server client). There is no licence
 * server here, so the stand-in ALWAYS REFUSES: nNetState is fixed at 3, the code TstoreAccount
 * treats as an illegal licence (only 1 counts as licensed), and sResMsg carries the refusal text.
 * ARM_Plugin_ExecuteARM answers by posting onArmResult() to the main looper, as a reply from a
 * server would arrive after the call returns. Nothing can make it report a licence.
 */
package com.skt.arm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class ArmManager {
	/** The refusal code: TstoreAccount.onArmResult reads 3 as "not a licensed user". */
	private static final int STATE_REFUSED = 3;
	private static final String REFUSED_MESSAGE = "License check failed: this copy is not licensed.";

	/** Result of the check; final, so it is the refusal whatever happens. */
	public final int nNetState;
	/** Message that goes with the result. */
	public final String sResMsg;

	private ArmListener mListener;

	public ArmManager(Context context) {
		nNetState = STATE_REFUSED;
		sResMsg = REFUSED_MESSAGE;
	}

	public void setArmListener(ArmListener listener) {
		mListener = listener;
	}

	public void ARM_Plugin_ExecuteARM(String appId) {
		if (ArmLog.mBLogEnable) {
			Log.d("ArmManager", "licence check for appId=" + appId + ": refused (state " + nNetState + ")");
		}
		final ArmListener listener = mListener;
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onArmResult();
			}
		});
	}
}
