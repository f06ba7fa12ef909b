/*
 * Receives a push broadcast, decodes its Base64 "message" extra into JSON, and posts a
 * notification whose tap sends a broadcast to NotificationReceiver in the app's package.
 * Subclasses supply the app name, icon, package, start activity and Connect app ID through the
 * abstract methods that onReceive calls. No notification is shown when push is disabled in
 * ProjectConfig, or when the message is missing, empty or fails Base64 decoding.
 */
package jp.co.bririnix.android.connect.net;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.IOException;

import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.ProjectConfig;
import jp.co.bririnix.android.connect.util.Base64;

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
	 * プッシュ通知を表示する。
	 * messageはBase64の{"noticeMessage": …, "pushId": …}。タップでNotificationReceiverへ通知する。
	 */
	public void onReceive (Context context, Intent intent) {
		// プッシュ通知機能が有効でない場合は何もしない。
		if (! ProjectConfig.ENABLE_PUSH_NOTIFICATION) {
			return;
		}
		String message = intent.getStringExtra("message");
		if ((message == null) || (message.isEmpty())) {
			DebugLog.e("C2DMDataReceiver", "onReceive message error");
			return;
		}
		JSONParam data;
		try {
			// Decoded text that is not valid JSON does not throw here: JSONParam is left with no
			// root object, so both fields below come back null and the notification is still
			// posted.
			data = new JSONParam(new String(Base64.decode(message)));
		} catch (IOException e) {
			DebugLog.e("C2DMDataReceiver", "onReceive Base64 decode error");
			return;
		}
		String noticeMessage = data.getResponseData("noticeMessage");
		String pushId = data.getResponseData("pushId");

		Intent tap = new Intent().setClassName(getAppliPackageName(context), NotificationReceiver.class.getName());
		tap.putExtra("package_name", getAppliPackageName(context));
		tap.putExtra("start_class", getAppliStartActivityName(context));
		tap.putExtra("push_id", pushId);
		tap.putExtra("appli_id", getConnectApplicationID(context));
		PendingIntent contentIntent;
		// FLAG_IMMUTABLE needs API 23 (M), hence the version check. With request code 0 and the
		// same target class, every push reuses one PendingIntent, and FLAG_UPDATE_CURRENT
		// overwrites its extras, so tapping an older notification carries the latest push_id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			contentIntent = PendingIntent.getBroadcast(context, 0, tap, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} else {
			contentIntent = PendingIntent.getBroadcast(context, 0, tap, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		NotificationManagerCompat nm = NotificationManagerCompat.from(context);
		// Recreating an existing channel ID only updates it, so calling this on every receive is
		// harmless; on releases without channels the compat call does nothing.
		nm.createNotificationChannel(new NotificationChannelCompat.Builder("default", NotificationManagerCompat.IMPORTANCE_HIGH).setName("メッセージ通知").build());
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");
		builder.setSmallIcon(getPushInfoIconID());
		builder.setContentTitle(getAppliName(context));
		builder.setContentText(noticeMessage);
		builder.setAutoCancel(true);
		builder.setContentIntent(contentIntent);
		// The app-name resource ID doubles as the notification ID, so each new push replaces the
		// previous notification instead of stacking.
		nm.notify(getAppliNameID(), builder.build());
		DebugLog.d("C2DMDataReceiver", "noticeMessage=" + noticeMessage + " pushId=" + pushId);
	}

}
