/*
 * Uses the base registration receiver unchanged under this package.
 */
package jp.co.bririnix.eko_tw;

import jp.co.bririnix.android.connect.net.C2DMRegisterReceiverBase;

public class C2DMRegisterReceiver extends C2DMRegisterReceiverBase {

}
