/*
 * Runs UseAppliLogManager as a plain Runnable on its own thread and checks its two effects: the
 * AddApp request recorded by StubServers and the useAppli.bin file it leaves in the app's files
 * directory. NetManager state is static, so setUp disposes it and clears the recorded requests
 * first.
 */
package jp.co.bririnix.android.connect.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.CRC32;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.bririnix.StubServers;
import jp.co.bririnix.android.connect.UrlString;
import jp.co.bririnix.android.connect.net.NetManager;

@RunWith(RobolectricTestRunner.class)
public class UseAppliLogManagerTest {

	@Before
	public void setUp() throws InterruptedException {
		NetManager.dispose();
		Thread.sleep(200);	// a worker left by another test leaves its loop
		// Selects the URL_BASE_REAL entry, whose host the assertion below expects.
		UrlString.urlBase = UrlString.URL_BASE_REAL;
		StubServers.get().reset();
	}

	@Test
	public void logReachesTheServerAndUseAppliBinIsWritten() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Deleting first makes sure the file read below was written by this run.
		context.deleteFile("useAppli.bin");

		Thread thread = new Thread(new UseAppliLogManager("sess1", "67", context));
		thread.start();
		// The join is capped at ten seconds, so a hang fails at isAlive instead of stalling the
		// suite.
		thread.join(10000);
		assertFalse(thread.isAlive());

		Map<String, String> log = StubServers.get().requests("AddApp").get(0);
		assertEquals("api1.service-portal.example", log.get("host"));
		assertEquals("sess1", log.get("param.connect_session_id"));
		assertEquals("67", log.get("param.connect_app_id"));

		// one boolean (false: send no use log at start) and the CRC32 of it as a long
		byte[] saved = Files.readAllBytes(new File(context.getFilesDir(), "useAppli.bin").toPath());
		// Nine bytes are one byte for the boolean and eight for the long; the first byte is 0,
		// which is false.
		assertEquals(9, saved.length);
		assertEquals(0, saved[0]);
		CRC32 crc = new CRC32();
		crc.update(saved, 0, 1);
		// ByteBuffer reads big-endian by default, so the checksum must be stored in that byte
		// order to match.
		assertEquals(crc.getValue(), ByteBuffer.wrap(saved, 1, 8).getLong());
	}
}
