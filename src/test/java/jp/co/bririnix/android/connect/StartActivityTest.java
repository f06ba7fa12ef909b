/*
 * Follows the start path from Eko to StartActivity and on to LicenseActivity, moving each
 * Robolectric controller by hand so that pause, result and resume happen in the order they would
 * on a device. One test lets the licence check fail and follows the error dialog until Eko
 * finishes. The other checks that with ENABLE_TSTORE_DRM off, Eko starts nothing for a result and
 * StartActivity finishes with RESULT_OK at once. ProjectConfig flags are static, so setUp and
 * tearDown set them for each test.
 */
package jp.co.bririnix.android.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.bririnix.eko_main.Eko;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		ProjectConfig.readFile(app.getString(R.string.connectsdkcfg)); // parsed once per process: done before the flags are set
		ProjectConfig.ENABLE_AU_SMART_PASS = false;
	}

	@After
	public void tearDown() {
		// The flag is static and would otherwise carry into later tests in the same process.
		ProjectConfig.ENABLE_TSTORE_DRM = false;
	}

	@Test
	public void refusedTstoreLicenceFinishesEko() {
		ProjectConfig.ENABLE_TSTORE_DRM = true;
		Eko eko = Robolectric.buildActivity(Eko.class).setup().get();
		ShadowActivity.IntentForResult forStart = shadowOf(eko).getNextStartedActivityForResult();
		assertEquals(StartActivity.class.getName(), forStart.intent.getComponent().getClassName());

		ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class, forStart.intent).setup();
		Intent forLicense = shadowOf(start.get()).getNextStartedActivity();
		assertEquals(LicenseActivity.class.getName(), forLicense.getComponent().getClassName());
		// StartActivity is paused and stopped as if LicenseActivity covered it;
		// restart().start().resume() later brings it back, and that is when its dialog shows.
		start.pause().stop();

		// LicenseManager runs TstoreAccount against the ARM stand-in, which answers through the main looper.
		ActivityController<LicenseActivity> license = Robolectric.buildActivity(LicenseActivity.class, forLicense).setup();
		// Runs the queued main looper work that carries the licence answer, after which
		// LicenseActivity has finished itself.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(license.get().isFinishing());
		assertFalse(LicenseManager.getInstance().isLicensed());
		license.pause().stop().destroy();

		start.restart().start().resume();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The dialog's message is the error text LicenseManager kept.
		assertEquals(LicenseManager.getInstance().getErrorMessage(), shadowOf(dialog).getMessage().toString());
		// Pressing the positive button ends StartActivity with RESULT_FIRST_USER; idle() lets the
		// work queued by the click run first.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(start.get().isFinishing());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(start.get()).getResultCode());

		// Activities built separately get no result routed between them, so StartActivity's code
		// and intent are handed to Eko here; Eko answers RESULT_FIRST_USER by finishing.
		shadowOf(eko).receiveResult(forStart.intent, shadowOf(start.get()).getResultCode(), shadowOf(start.get()).getResultIntent());
		assertTrue(eko.isFinishing());
	}

	@Test
	public void withoutTheFlagStartActivityReturnsOkAtOnce() {
		ProjectConfig.ENABLE_TSTORE_DRM = false;
		Eko eko = Robolectric.buildActivity(Eko.class).setup().get();
		assertNull(shadowOf(eko).getNextStartedActivityForResult());

		// Built with no intent, StartActivity starts nothing and finishes with RESULT_OK.
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertNull(shadowOf(start).getNextStartedActivity());
		assertTrue(start.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(start).getResultCode());
	}
}
