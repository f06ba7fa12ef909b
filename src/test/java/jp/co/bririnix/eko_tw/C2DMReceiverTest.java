package jp.co.bririnix.eko_tw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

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
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class C2DMReceiverTest {

	private static final String C2DM = "com.google.android.c2dm.intent.";

	private final Application app = RuntimeEnvironment.getApplication();

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent.addCategory(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dataReceiverReadsTheConfig() {
		ProjectConfig.readFile(app.getString(R.string.connectsdkcfg));
		ReflectionHelpers.setStaticField(ProjectConfig.class, "isReadFile", false);
		ProjectConfig.ENABLE_GOOGLE_ACCOUNT = false;
		ProjectConfig.ENABLE_PUSH_NOTIFICATION = false;
		broadcast(new Intent(C2DM + "RECEIVE"));
		// connectsdkcfg: GOOGLE_ACCOUNT=ON PUSH_NOTIFICATION=ON
		assertTrue(ProjectConfig.ENABLE_GOOGLE_ACCOUNT);
		assertTrue(ProjectConfig.ENABLE_PUSH_NOTIFICATION);
	}

	@Test
	public void registrationIdReachesTheServerThroughBrowserActivityAndAnErrorIsOnlyLogged() throws Exception {
		StubServer server = StubServers.get();
		ProjectConfig.readFile(app.getString(R.string.connectsdkcfg));
		ProjectConfig.ENABLE_GOOGLE_ACCOUNT = false;
		BrowserActivity.setLoginStatus(false);
		Robolectric.buildActivity(BrowserActivity.class).setup();
		ConnectSessionIdManager.getInstance().setSessionId("c2dm-session");

		broadcast(new Intent(C2DM + "REGISTRATION").putExtra("registration_id", "reg-4711"));
		for (int i = 0; i < 100 && server.pushToken("c2dm-session") == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("reg-4711", server.pushToken("c2dm-session"));

		int registers = server.requests("PushRegister").size();
		broadcast(new Intent(C2DM + "REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		Thread.sleep(500);
		assertEquals(registers, server.requests("PushRegister").size());
	}
}
