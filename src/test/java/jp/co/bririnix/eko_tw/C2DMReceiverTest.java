/*
 * Robolectric tests of the app's C2DM broadcasts, sent through broadcast so the receivers have run
 * before each assertion. A RECEIVE broadcast reads the config when it is not yet read. It turns a
 * Base64 JSON "message" into a notification whose tap goes to NotificationReceiver with the push
 * id, app id, Eko as the start class and the package name. A REGISTRATION broadcast carries the
 * registration id to the stub server under the current session id. A REGISTRATION that carries an
 * error adds no PushRegister request.
 */
package jp.co.bririnix.eko_tw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import jp.co.bririnix.StubServers;
import jp.co.bririnix.android.connect.BrowserActivity;
import jp.co.bririnix.android.connect.ConnectSessionIdManager;
import jp.co.bririnix.android.connect.ProjectConfig;
import jp.co.bririnix.android.connect.net.NotificationReceiver;
import jp.co.bririnix.android.connect.util.Base64;
import jp.co.bririnix.eko_main.Eko;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class C2DMReceiverTest {

	/**
	 * Action prefix; the tests append "RECEIVE" or "REGISTRATION".
	 */
	private static final String C2DM = "com.google.android.c2dm.intent.";

	private final Application app = RuntimeEnvironment.getApplication();

	private void broadcast(Intent intent) {
		// C2DM broadcasts carry the app's package name as their category, so each test intent gets
		// it here.
		app.sendBroadcast(intent.addCategory(app.getPackageName()));
		// Idling runs the delivered receivers on the main looper before the caller asserts
		// anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dataReceiverReadsTheConfig() {
		ProjectConfig.readFile(app.getString(R.string.connectsdkcfg));
		// Resetting isReadFile makes the next broadcast read the config again, and the cleared
		// flags show whether that happened.
		ReflectionHelpers.setStaticField(ProjectConfig.class, "isReadFile", false);
		ProjectConfig.ENABLE_GOOGLE_ACCOUNT = false;
		ProjectConfig.ENABLE_PUSH_NOTIFICATION = false;
		broadcast(new Intent(C2DM + "RECEIVE"));
		// connectsdkcfg: GOOGLE_ACCOUNT=ON PUSH_NOTIFICATION=ON
		assertTrue(ProjectConfig.ENABLE_GOOGLE_ACCOUNT);
		assertTrue(ProjectConfig.ENABLE_PUSH_NOTIFICATION);
	}

	@Test
	public void aPushMessageIsShownAndItsTapGoesToTheNotificationReceiver() {
		ProjectConfig.readFile(app.getString(R.string.connectsdkcfg));
		ProjectConfig.ENABLE_PUSH_NOTIFICATION = true;
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A message that does not decode as Base64 posts no notification.
		broadcast(new Intent(C2DM + "RECEIVE").putExtra("message", "not base64 at all!"));
		assertEquals(0, shadowOf(notifications).size());

		String json = "{\"noticeMessage\":\"Your guild leader sent you a gift\",\"pushId\":\"c2-771\"}";
		broadcast(new Intent(C2DM + "RECEIVE").putExtra("message", Base64.encodeBytes(json.getBytes(StandardCharsets.UTF_8))));
		assertEquals(1, shadowOf(notifications).size());
		// The notification is posted under the id R.string.app_name, so it is looked up by that
		// resource id.
		Notification n = shadowOf(notifications).getNotification(R.string.app_name);
		assertEquals(app.getString(R.string.app_name), shadowOf(n).getContentTitle().toString());
		assertEquals("Your guild leader sent you a gift", shadowOf(n).getContentText().toString());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(NotificationReceiver.class.getName(), tap.getComponent().getClassName());
		assertEquals("c2-771", tap.getStringExtra("push_id"));
		assertEquals(app.getString(R.string.connect_app_id), tap.getStringExtra("appli_id"));
		assertEquals(Eko.class.getName(), tap.getStringExtra("start_class"));
		assertEquals(app.getString(R.string.package_name), tap.getStringExtra("package_name"));

		// Cleared first so that the count below reflects only the broadcast sent with push
		// notifications switched off.
		notifications.cancelAll();
		ProjectConfig.ENABLE_PUSH_NOTIFICATION = false;
		broadcast(new Intent(C2DM + "RECEIVE").putExtra("message", Base64.encodeBytes(json.getBytes(StandardCharsets.UTF_8))));
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void registrationIdReachesTheServerThroughBrowserActivityAndAnErrorIsOnlyLogged() throws Exception {
		StubServer server = StubServers.get();
		ProjectConfig.readFile(app.getString(R.string.connectsdkcfg));
		ProjectConfig.ENABLE_GOOGLE_ACCOUNT = false;
		BrowserActivity.setLoginStatus(false);
		// With no Google account and no login, registration relies on this BrowserActivity and the
		// session id set next; the stub server files the token under that id.
		Robolectric.buildActivity(BrowserActivity.class).setup();
		ConnectSessionIdManager.getInstance().setSessionId("c2dm-session");

		broadcast(new Intent(C2DM + "REGISTRATION").putExtra("registration_id", "reg-4711"));
		// Polls up to 100 times 100 ms, about ten seconds, idling the main looper each time, since
		// the send runs off the main thread.
		for (int i = 0; i < 100 && server.pushToken("c2dm-session") == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("reg-4711", server.pushToken("c2dm-session"));

		// The PushRegister count taken before the error broadcast must be unchanged 500 ms later.
		int registers = server.requests("PushRegister").size();
		broadcast(new Intent(C2DM + "REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		Thread.sleep(500);
		assertEquals(registers, server.requests("PushRegister").size());
	}
}
