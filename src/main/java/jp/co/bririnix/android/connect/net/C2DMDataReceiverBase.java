package jp.co.bririnix.android.connect.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * C2DMプッシュ通知受信BroadcastReceiverの基底クラス<br><br>
 * このクラスを継承して<br>
 * アプリ情報を返すメソッドを実装する<br>
 */

abstract public class C2DMDataReceiverBase extends BroadcastReceiver {
	
	abstract public int getAppliNameID();
	abstract public int getPushInfoIconID();
	abstract public String getAppliName(Context context);
	abstract public String getAppliStartActivityName(Context context);
	abstract public String getAppliPackageName(Context context);
	abstract public String getConnectApplicationID(Context context);
	
	/**
	 * Empty here. The abstract getters only supply app details; handling the push is left to
	 * subclasses.
	 */
	public void onReceive (Context context, Intent intent) {
	}

}
