/*
 * Sends NotificationReceiver a broadcast naming Appli as the class to start, then checks that no
 * activity is started and that no Push request reaches StubServers. The Push count is read before
 * the broadcast, so requests made earlier in the same process do not affect the check. The looper
 * idle and the half-second sleep give the receiver and any background work time to act before the
 * assertions.
 */
package jp.co.bririnix.android.connect.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.bririnix.StubServers;
import jp.co.bririnix.eko_main.Appli;
import jp.co.bririnix.eko_tw.R;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {

	@Test
	public void aStartClassThatIsNotALauncherActivityIsRefused() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String pkg = app.getString(R.string.package_name);
		int reports = StubServers.get().requests("Push").size();
		app.sendBroadcast(new Intent().setClassName(pkg, NotificationReceiver.class.getName())
				.putExtra("package_name", pkg).putExtra("start_class", Appli.class.getName())
				.putExtra("push_id", "p-9").putExtra("appli_id", app.getString(R.string.connect_app_id)));
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(500);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(reports, StubServers.get().requests("Push").size());
	}
}
