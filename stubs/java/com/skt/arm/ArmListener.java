/*
 * Stand-in for SKT's ARM (T-store licence check) callback interface: ArmManager calls
 * onArmResult() once the check has an answer, which the listener reads from the manager's
 * nNetState and sResMsg fields (TstoreAccount).
 */
package com.skt.arm;

public interface ArmListener {
	void onArmResult();
}
