/*
 * Exercises NetManager's static request cycle against the StubServers hosts: init and start in
 * setUp, then connect, poll until isConnecting clears, read the status and body, and release
 * before the next connect. All state is static and a worker thread can outlive another test, so
 * setUp disposes and waits before starting fresh, and tearDown releases and disposes. The cases
 * cover GET and both POST forms, a command answer read after a longer one, refusal of the string
 * POST while an answer is still held, and a host that cannot be reached.
 */
package jp.co.bririnix.android.connect.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import jp.co.bririnix.StubServers;
import jp.co.bririnix.android.connect.UrlString;

@RunWith(RobolectricTestRunner.class)
public class NetManagerTest {
	private static final String VERSION_URL = "http://app-sp.service-portal.example/rpgk/version.txt?app_id=67";
	private static final String ADD_APP_URL = UrlString.URL_USE_APPLI_LOG_API[UrlString.URL_BASE_REAL];

	@Before
	public void setUp() throws InterruptedException {
		NetManager.dispose();
		Thread.sleep(200);	// a worker left by another test leaves its loop
		StubServers.get().reset();
		// init comes before start, and both must run before any connect.
		NetManager.init();
		NetManager.start();
	}

	@After
	public void tearDown() {
		NetManager.release();
		NetManager.dispose();
	}

	@Test
	public void getAndPostPollToOkAndGiveTheBody() throws Exception {
		// A true return only means the request was accepted; the outcome comes later through poll.
		assertTrue(NetManager.connect(VERSION_URL, NetManager.METHOD_GET, null, NetManager.RECEIVETYPE_FILE));
		assertEquals(NetManager.STATUS_COMMUNICATE_OK, poll());
		assertEquals(StubServers.get().requests("/rpgk/version.txt").get(0).get("response"), NetManager.getTargetData());
		// Frees the held answer; while one is held, the string POST is refused, as a later test
		// shows.
		NetManager.release();

		byte[] form = "connect_session_id=s1&connect_app_id=67".getBytes(StandardCharsets.UTF_8);
		assertTrue(NetManager.connect(ADD_APP_URL, NetManager.METHOD_POST, form, NetManager.RECEIVETYPE_JSON));
		assertEquals(NetManager.STATUS_COMMUNICATE_OK, poll());
		Map<String, String> post = StubServers.get().requests("AddApp").get(0);
		assertEquals("s1", post.get("param.connect_session_id"));
		assertEquals(post.get("response"), NetManager.getTargetData());
		assertTrue(NetManager.getTargetData().contains("true"));
		NetManager.release();

		// the form-string POST
		NetManager.connect(ADD_APP_URL, NetManager.METHOD_POST, "connect_session_id=s2&connect_app_id=67",
				NetManager.RECEIVETYPE_JSON, NetManager.POST_PHP);
		assertEquals(NetManager.STATUS_COMMUNICATE_OK, poll());
		assertEquals("s2", StubServers.get().requests("AddApp").get(1).get("param.connect_session_id"));
	}

	@Test
	public void aCommandAnswerInTheReusedBufferComesBackAloneInTheResponseEncoding() throws Exception {
		// The first answer comes from a long command path; after the second call, getTargetData
		// must equal only the /c2 response, with nothing left from the first.
		assertTrue(NetManager.connect("http://portal.example/command/first-one-with-a-rather-long-name-0123456789",
				NetManager.METHOD_GET, null, NetManager.RECEIVETYPE_CMD));
		assertEquals(NetManager.STATUS_COMMUNICATE_OK, poll());
		NetManager.release();

		NetManager.setSendParamEncode(3);
		assertTrue(NetManager.connect("http://portal.example/c2", NetManager.METHOD_GET, null, NetManager.RECEIVETYPE_CMD));
		assertEquals(NetManager.STATUS_COMMUNICATE_OK, poll());
		assertEquals(StubServers.get().requests("/c2").get(0).get("response"), NetManager.getTargetData());
	}

	@Test
	public void theFormStringPostIsRefusedWhileAnAnswerIsUnreleased() throws Exception {
		assertTrue(NetManager.connect(VERSION_URL, NetManager.METHOD_GET, null, NetManager.RECEIVETYPE_FILE));
		assertEquals(NetManager.STATUS_COMMUNICATE_OK, poll());
		// Refused with false because the GET answer is still held; status stays OK and postType
		// stays POST_NOMAL, so the refused call changed neither.
		assertFalse(NetManager.connect(ADD_APP_URL, NetManager.METHOD_POST, "connect_session_id=s3&connect_app_id=67",
				NetManager.RECEIVETYPE_JSON, NetManager.POST_PHP));
		assertEquals(NetManager.STATUS_COMMUNICATE_OK, NetManager.getStatus());
		assertEquals(NetManager.POST_NOMAL, (int) ReflectionHelpers.getStaticField(NetManager.class, "postType"));
	}

	@Test
	public void unreachableUrlEndsInErr() throws Exception {
		// Names under .invalid never resolve, so connect still accepts the request and the failure
		// shows only later as STATUS_COMMUNICATE_ERR with an error code set.
		assertTrue(NetManager.connect("http://unreachable.invalid/x", NetManager.METHOD_GET, null, NetManager.RECEIVETYPE_FILE));
		assertEquals(NetManager.STATUS_COMMUNICATE_ERR, poll());
		assertNotEquals(NetManager.ERROR_NOERROR, NetManager.getError());
	}

	private static int poll() throws InterruptedException {
		// Waits at most 200 × 50 ms = 10 s; if it is still connecting after that, the current
		// status is returned and the caller's assert fails.
		for (int i = 0; i < 200 && NetManager.isConnecting(); i++) Thread.sleep(50);
		return NetManager.getStatus();
	}
}
