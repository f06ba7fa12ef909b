/*
 * Robolectric tests for StartView on a running Appli. They check that StartView asks Appli to
 * start BrowserActivity for a result once, and only after Appli is resumed and LicenseManager
 * reports the licence granted. setUp brings Appli up and pulls out Appli's own browser start.
 * browserStart then polls Appli's shadow for starts coming from the view's thread. tearDown stops
 * the view and puts the shared static DRM flag back.
 */
package jp.co.bririnix.eko_main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import jp.co.bririnix.android.connect.BrowserActivity;
import jp.co.bririnix.android.connect.LicenseActivity;
import jp.co.bririnix.android.connect.LicenseManager;
import jp.co.bririnix.android.connect.ProjectConfig;
import jp.co.bririnix.eko_tw.R;

@RunWith(RobolectricTestRunner.class)
public class StartViewTest {

	private ActivityController<Appli> appliController;
	private Appli appli;
	private StartView view;

	@Before
	public void setUp() {
		ProjectConfig.readFile(RuntimeEnvironment.getApplication().getString(R.string.connectsdkcfg)); // parsed once per process
		// The flag is set after readFile has parsed the config, so the config cannot turn it back
		// on for these tests.
		ProjectConfig.ENABLE_AU_SMART_PASS = false;
		appliController = Robolectric.buildActivity(Appli.class).setup();
		appli = appliController.get();
		// Taking this start off the queue leaves browserStart to find only the starts the view
		// causes.
		assertNotNull(shadowOf(appli).getNextStartedActivityForResult()); // Appli's own first update
	}

	@After
	public void tearDown() {
		// Destroying the view keeps its thread from running on into the next test, where it could
		// start another browser.
		if (view != null) view.destroy();
		// ProjectConfig flags are static and outlive the test, so DRM is switched off again for
		// whatever runs next.
		ProjectConfig.ENABLE_TSTORE_DRM = false;
	}

	/** The next browser start the view's thread asks Appli for, waited for up to ms. */
	private ShadowActivity.IntentForResult browserStart(long ms) throws InterruptedException {
		ShadowActivity.IntentForResult next = null;
		// Checks every 50 ms, sleeping before the first check, until the deadline;
		// browserStart(500) makes about ten checks and returns null if none found a start.
		for (long end = System.currentTimeMillis() + ms; next == null && System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
			next = shadowOf(appli).getNextStartedActivityForResult();
		}
		return next;
	}

	@Test
	public void startViewUpdatesAppliOnceItIsStartedAndTheLicenceIsGranted() throws Exception {
		ProjectConfig.ENABLE_TSTORE_DRM = false;
		// Only created, not started, so the licence is not yet granted when the view is built.
		ActivityController<LicenseActivity> license = Robolectric.buildActivity(LicenseActivity.class).create();
		view = new StartView(appli);
		assertNull(browserStart(500)); // the check has not run yet

		// Appli is paused before the licence screen comes forward, so the view sees a granted
		// licence while Appli is not started, and must still wait.
		appliController.pause();
		license.start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(LicenseManager.getInstance().isLicensed());
		assertNull(browserStart(500)); // Appli is not started

		appliController.resume();
		// Up to ten seconds, since the view's own thread has to notice that Appli is resumed
		// again.
		ShadowActivity.IntentForResult next = browserStart(10000);
		assertNotNull(next);
		assertEquals(BrowserActivity.class.getName(), next.intent.getComponent().getClassName());
		assertNull(browserStart(300)); // only once
	}

	@Test
	public void startViewNeverUpdatesWithTheLicenceRefused() throws Exception {
		// With DRM on, LicenseActivity leaves the licence ungranted here, as the next assertFalse
		// requires.
		ProjectConfig.ENABLE_TSTORE_DRM = true;
		Robolectric.buildActivity(LicenseActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(LicenseManager.getInstance().isLicensed());
		view = new StartView(appli);
		assertNull(browserStart(1000));
	}
}
