/*
 * Checks that Browser's app-start log reports OK when the stub server answers and NG when it is
 * stopped. It also checks the host and the connect parameters that the server recorded.
 */
package jp.co.bririnix.eko;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.bririnix.StubServers;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

	@Before
	public void setUp() {
		// Clears Browser's static state and the stub's request log, so the status and the recorded
		// requests come only from this test.
		Browser.ReleaseBrowser();
		StubServers.get().reset();
	}

	@Test
	public void startLogIsOkWhileTheServerAnswersAndNgWhenItIsDown() {
		Browser.sendStartedAppLog(0, "67", "user1");
		assertEquals(Browser.STAT_APPSTARTLOG_OK, Browser.getStatusAppStartLog());
		Map<String, String> log = StubServers.get().requests("RecordLoginLog").get(0);
		assertEquals("api.example", log.get("host"));
		assertEquals("67", log.get("param.connect_app_id"));
		assertEquals("user1", log.get("param.connect_id"));

		StubServers.stop();
		try {
			Browser.sendStartedAppLog(0, "67", "user1");
			assertEquals(Browser.STAT_APPSTARTLOG_NG, Browser.getStatusAppStartLog());
		} finally {
			// Calls StubServers.get() again after the stop, so the tests that follow get the stub
			// servers from get() as usual.
			StubServers.get();
		}
	}
}
