/*
 * Stand-in for SKT's ARM log switch: TstoreAccount turns it on. The stand-in writes no log of its
 * own beyond what ArmManager sends to android.util.Log when this is true.
 */
package com.skt.arm;

public class ArmLog {
	public static boolean mBLogEnable = false;
}
