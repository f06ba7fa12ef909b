/*
 * Starts Eko from a VIEW intent and checks the values it stores in AppInfo at start: the connect
 * app id, the version, the start mode, the boot parameters and the terminal UUID, which is also
 * saved in shared data.
 */
package jp.co.bririnix.eko_main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.bririnix.android.connect.util.SharedDataManager;

@RunWith(RobolectricTestRunner.class)
public class EkoStartTest {

	@Test
	public void ekoStartsAndHoldsWhatItReadAtStart() {
		// Only the URL's query string becomes the boot parameter.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://service-portal.example/index.php?branchId=General&event=summer"));
		Eko eko = Robolectric.buildActivity(Eko.class, intent).setup().get();

		assertSame(eko, Eko.getInstance());
		assertEquals("67", AppInfo.getConnectAppId());
		assertEquals("004.0907", AppInfo.getAppVersion());
		// A launch that is not from an alarm has start mode 0.
		assertEquals(0, AppInfo.getAppStartMode());
		assertEquals("branchId=General&event=summer", AppInfo.getAppBootParam());
		String uuid = AppInfo.getTermUUID();
		assertNotNull(uuid);
		assertTrue(uuid.length() > 0);
		// The UUID in AppInfo equals the one saved through SharedDataManager, so it is persisted
		// at start.
		assertEquals(uuid, SharedDataManager.loadTermUUID(eko));
	}
}
