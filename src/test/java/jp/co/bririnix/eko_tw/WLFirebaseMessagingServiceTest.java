/*
 * Robolectric tests of the FCM path. WLFirebaseMessagingService.onMessageReceived decodes a Base64
 * JSON "message" and posts it as a notification with the id R.string.app_name on a channel. A tap
 * on it starts Eko with the push id and reports the tap to the stub server's "Push" requests, and
 * starting Eko stores the push id in ProjectConfig. setUp reads the config before setting flags
 * and clears the stored push id, so no earlier test can satisfy the final assertion.
 */
package jp.co.bririnix.eko_tw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.bririnix.StubServers;
import jp.co.bririnix.android.connect.ProjectConfig;
import jp.co.bririnix.android.connect.util.Base64;
import jp.co.bririnix.eko_main.Eko;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WLFirebaseMessagingServiceTest {

	private Application app;
	private NotificationManager notifications;
	private WLFirebaseMessagingService service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ProjectConfig.readFile(app.getString(R.string.connectsdkcfg)); // parsed once per process: done before the flags are set
		ProjectConfig.ENABLE_PUSH_NOTIFICATION = true;
		// Clearing makes the last getPushID check pass only if Eko stores the id itself.
		ProjectConfig.clearPushID();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Built through Robolectric so the service has a context; messages are then handed
		// straight to onMessageReceived.
		service = Robolectric.buildService(WLFirebaseMessagingService.class).create().get();
	}

	private void receive(String message) {
		// The payload travels in the data map under "message"; the sender id plays no part in
		// these tests.
		service.onMessageReceived(new RemoteMessage.Builder("sender").setData(Collections.singletonMap("message", message)).build());
	}

	@Test
	public void pushNotificationTapStartsEkoWithThePushIdAndReportsTheTap() throws Exception {
		StubServer server = StubServers.get();
		String json = "{\"noticeMessage\":\"The summer event has begun\",\"pushId\":\"p-7701\"}";
		receive(Base64.encodeBytes(json.getBytes(StandardCharsets.UTF_8)));

		Notification n = shadowOf(notifications).getNotification(R.string.app_name);
		assertNotNull(n);
		assertEquals("The summer event has begun", shadowOf(n).getContentText().toString());
		// The notification must name a channel that has really been created.
		assertNotNull(notifications.getNotificationChannel(n.getChannelId()));

		// Sending the content intent acts as the tap; idling lets the start it causes reach the
		// application shadow.
		n.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(Eko.class.getName(), started.getComponent().getClassName());
		assertEquals("p-7701", started.getStringExtra("push_id"));

		Map<String, String> report = null;
		// Searches all Push requests for the one carrying this push id, up to 100 times 100 ms,
		// because the report is sent off the main thread.
		for (int i = 0; i < 100 && report == null; i++) {
			for (Map<String, String> r : server.requests("Push")) {
				if ("p-7701".equals(r.get("param.push_id"))) report = r;
			}
			Thread.sleep(100);
		}
		assertNotNull(report);
		assertEquals(app.getString(R.string.connect_app_id), report.get("param.appli_id"));
		assertTrue(report.get("response").contains("\"respondFlag\":\"1\""));

		// Eko is started with the very intent the tap produced, and its start must save the push
		// id.
		Robolectric.buildActivity(Eko.class, started).setup();
		assertEquals("p-7701", ProjectConfig.getPushID());
	}

	@Test
	public void theShownNotificationsTapCarriesTheLatestMessage() {
		// Both messages use the same notification id, so the second replaces the first, and its
		// tap must carry dd-0442, not mt-0441.
		for (String pushId : new String[]{"mt-0441", "dd-0442"}) {
			String json = "{\"noticeMessage\":\"News " + pushId + "\",\"pushId\":\"" + pushId + "\"}";
			receive(Base64.encodeBytes(json.getBytes(StandardCharsets.UTF_8)));
		}
		Notification n = shadowOf(notifications).getNotification(R.string.app_name);
		assertEquals("News dd-0442", shadowOf(n).getContentText().toString());
		assertEquals("dd-0442", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("push_id"));
	}

	@Test
	public void aMessageThatIsNotBase64PostsNothing() {
		// Plain JSON and random text both fail Base64 decoding, so neither posts a notification.
		receive("{\"noticeMessage\":\"plain\",\"pushId\":\"p-1\"}");
		receive("not base64 at all!");
		assertEquals(0, shadowOf(notifications).size());
	}
}
