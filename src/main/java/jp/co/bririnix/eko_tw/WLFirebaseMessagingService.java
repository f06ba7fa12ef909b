/*
 * Handles Firebase push messages. Each message makes sure the "default" notification channel
 * exists; then, if push notifications are enabled, the "message" data value is Base64-decoded as
 * JSON and posted as a notification showing noticeMessage. Tapping the notification broadcasts to
 * NotificationReceiver with the package, start class, push id and connect app id. A new token is
 * only logged.
 */
package jp.co.bririnix.eko_tw;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.Map;

import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.ProjectConfig;
import jp.co.bririnix.android.connect.net.JSONParam;
import jp.co.bririnix.android.connect.util.Base64;

public class WLFirebaseMessagingService extends FirebaseMessagingService {
	private static final String TAG = "Eko";

	public WLFirebaseMessagingService() {
		super();
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d(TAG, "onMessageReceived start");
		// Called before the enable check on every message; on Android O and later, creating a
		// channel whose id already exists leaves it unchanged.
		createNotificationChannel();
		// プッシュ通知機能が有効でない場合は何もしない。
		if (! ProjectConfig.ENABLE_PUSH_NOTIFICATION) {
			return;
		}
		if (remoteMessage.getData() == null) {
			Log.e(TAG, "onMessageReceived remoteMessage getData = null");
			return;
		}
		Map<String, String> data = remoteMessage.getData();
		if (data != null) {
			// An absent key gives null, which sendNotification logs and drops.
			String mess = data.get("message");
			sendNotification(mess);
		} else {
			Log.e(TAG, "onMessageReceived remoteMessage getData list = null");
		}

		return;
	}

	private void createNotificationChannel() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationManager mgr = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			// The id "default" must match the channel id the builder uses below on O and later.
			NotificationChannel channel = new NotificationChannel("default", "メッセージ通知", NotificationManager.IMPORTANCE_HIGH);
			channel.setDescription("メッセージ通知");
			channel.setLightColor(Color.GREEN);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			mgr.createNotificationChannel(channel);
		}
	}

	private void sendNotification(String message) {
		String pushId = "";
		String noticeMessage = "";
		// The id is fixed, so each new push replaces the previous notification instead of adding
		// another.
		int notificationId = R.string.app_name;
		byte[] byteMessage;
		if ((message == null) || (message.isEmpty())) {
			Log.e(TAG, "sendNotification message error");
			return;
		}
		try {
			byteMessage = Base64.decode(message);
			// The decoded bytes become JSON text through the platform default charset. Only
			// IOException is caught, so other failures in decoding or parsing propagate out of
			// onMessageReceived.
			JSONParam data = new JSONParam(new String(byteMessage));
			noticeMessage = data.getResponseData("noticeMessage");
			pushId = data.getResponseData("pushId");
		} catch (IOException e) {
			Log.e(TAG, "sendNotification Base64 decode error");
			return;
		}
		Notification.Builder builder;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			builder = new Notification.Builder(getApplicationContext(), "default");
		} else {
			// Before O there are no channels, so the builder without a channel id is used.
			builder = new Notification.Builder(getApplicationContext());
		}

		builder.setSmallIcon(R.drawable.pushinfo);
		builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon));
		builder.setTicker(getString(R.string.app_name) + "から通知情報が届きました");
		// 通知バーのタイトル
		builder.setContentTitle(getString(R.string.app_name));
		// 通知バーの詳細
		builder.setContentText(noticeMessage);
		builder.setAutoCancel(true);
		// Targets NotificationReceiver by explicit class name inside this app's own package.
		Intent intent = new Intent().setClassName(getString(R.string.package_name), "jp.co.bririnix.android.connect.net.NotificationReceiver");
		intent.putExtra("package_name", getString(R.string.package_name));
		intent.putExtra("start_class", getString(R.string.start_class));
		intent.putExtra("push_id", pushId);
		intent.putExtra("appli_id", getString(R.string.connect_app_id));

		PendingIntent contentIntent;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
			// Request code 0 with FLAG_UPDATE_CURRENT means all notifications share one
			// PendingIntent, whose extras are overwritten with the latest push_id. FLAG_IMMUTABLE
			// is added only from API 23, where the flag first exists.
			contentIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} else {
			contentIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		builder.setContentIntent(contentIntent);
		NotificationManagerCompat nm = NotificationManagerCompat.from(getApplicationContext());
		nm.notify(notificationId, builder.build());
		DebugLog.d(TAG, "noticeMessage=" + noticeMessage + " pushId=" + pushId);
	}

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		// The token itself is neither stored nor sent here.
		Log.d(TAG, "Refreshed token");
	}
}
