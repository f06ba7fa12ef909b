/*
 * Receives the registration broadcast and, when it carries a registration_id, forwards that ID to
 * the ReceiveController singleton as a Message with what 0 and the ID in obj. An error extra is
 * only logged, and a broadcast with neither extra is ignored.
 */
package jp.co.bririnix.android.connect.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import jp.co.bririnix.android.connect.DebugLog;

/**
 * C2DMの登録結果を受け取るBroadcastReceiver
 */


public class C2DMRegisterReceiverBase extends BroadcastReceiver {

	/**
	 * onReceive override処理
	 * 登録IDを受け取った場合はReceiveControllerへ通知する。
	 */
	public void onReceive(Context context, Intent intent) {
		DebugLog.d("C2DMRegisterReceiver", "onReceive");
				
		String accountName = "0";
		String registration = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");
		
		// The registration ID takes precedence: if both extras are present, the error is not
		// logged.
		if (registration != null){
			sendRegistrationId(registration, accountName);
		}else if (error != null) {
			DebugLog.d("C2DMRegisterReceiver", "■■■■■C2DMSample Error:" + error );
		}
		
	}
	
	private void sendRegistrationId(String registrationId, String accountName) {
		DebugLog.d("C2DMRegisterReceiver", "■■■■■C2DMSample Send:" + registrationId );

		ReceiveController receiver = ReceiveController.getInstance();
		Message msg = new Message();
		msg.what = 0;
		msg.obj = registrationId;
		receiver.sendMessage(msg);
	}
	

	
}
