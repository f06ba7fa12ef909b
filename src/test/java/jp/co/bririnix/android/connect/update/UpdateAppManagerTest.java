/*
 * Drives UpdateAppManager through its version check the way the game loop does, against the stub
 * servers. The check asks the server for a version file and reads a local version file. Each test
 * starts the main activity, then calls update() frame by frame until the status leaves CONTINUE.
 * Every dialog shown along the way is answered with its positive button, and its message is kept
 * in dialogMessage. After that the test checks the final status, the dialog text, the request the
 * server saw and any activity that was started.
 */
package jp.co.bririnix.android.connect.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.bririnix.StubServers;
import jp.co.bririnix.android.connect.R;
import jp.co.bririnix.android.connect.net.NetManager;
import jp.co.bririnix.android.connect.update.UpdateAppManager.UpdateStatus;
import jp.co.bririnix.eko_main.Appli;

@RunWith(RobolectricTestRunner.class)
public class UpdateAppManagerTest {
	private static final String BASE = "http://app-sp.service-portal.example/rpgk/";
	private Appli appli;
	/**
	 * The message of the last dialog the loop answered. It stays null when no dialog appears, and
	 * it is not reset between two update() calls in one test.
	 */
	private CharSequence dialogMessage;

	@Before
	public void setUp() throws InterruptedException {
		NetManager.dispose();
		// NetManager.dispose() is called first, so the pause gives a worker from an earlier test
		// time to stop before the stub server's request log is cleared.
		Thread.sleep(200);	// a worker left by another test leaves its loop
		StubServers.get().reset();
		appli = Robolectric.buildActivity(Appli.class).setup().get();
		// Takes the activity Appli started at launch off the queue, so a later
		// getNextStartedActivity() sees only what the update check starts.
		shadowOf(appli).getNextStartedActivity();	// the connect screen Appli opens at start
	}

	@Test
	public void sameVersionFinishes() throws Exception {
		assertEquals(UpdateStatus.FINISH, update("version.txt"));
		// The query carries app_id, t and the local version 004.0907 read from ver_info.txt.
		assertEquals("app_id=67&t=1&app_ver=004.0907",
				StubServers.get().requests("/rpgk/version.txt").get(0).get("query"));
		assertNull(dialogMessage);
	}

	@Test
	public void newerVersionAsksAndYesOpensTheMarket() throws Exception {
		assertEquals(UpdateStatus.FINISH_APPLI, update("version_new.txt"));
		assertEquals("Version 004.0908 is out. Update now?", dialogMessage);
		Intent market = shadowOf(appli).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=jp.co.bririnix.rpg_eko_gpfr", market.getDataString());
	}

	@Test
	public void serverFileInTheWrongFormShowsItsError() throws Exception {
		assertEquals(UpdateStatus.FINISH_APPLI, update("version_bad.txt"));
		assertEquals(appli.getString(R.string.update_app_msg_server_app_format_error), dialogMessage);
		// The dialog's positive button is clicked here as in the other cases, yet no market intent
		// follows.
		assertNull(shadowOf(appli).getNextStartedActivity());
	}

	@Test
	public void aCheckWithoutMessagesShowsTheResourceTextAfterOneWithMessages() throws Exception {
		// A check whose server file carries messages runs first, so this test shows that its
		// message does not carry over to the next check.
		update("version_new.txt");
		assertEquals(UpdateStatus.FINISH_APPLI, update("version_plain.txt"));
		assertEquals(appli.getString(R.string.update_app_msg_confirm), dialogMessage);
	}

	@Test
	public void aMissingLocalVersionFileShowsItsErrorAndAsksTheServerNothing() throws Exception {
		assertEquals(UpdateStatus.FINISH_APPLI, update("version.txt", "no_such_version.txt"));
		assertEquals("local app version format error.", dialogMessage);
		// The local version is read before the server is asked, so a missing local file stops the
		// check with no request at all.
		assertTrue(StubServers.get().requests("/rpgk/version.txt").isEmpty());
	}

	private UpdateStatus update(String versionFile) throws InterruptedException {
		return update(versionFile, "ver_info.txt");
	}

	/** Calls update() once a frame as the game does until it ends; answers each dialog with its positive button. */
	private UpdateStatus update(String versionFile, String localVersionFile) throws InterruptedException {
		UpdateAppManager manager = UpdateAppManager.getInstance();
		manager.init(appli, BASE + versionFile, localVersionFile);
		UpdateStatus status = UpdateStatus.CONTINUE;
		// Capped at 300 frames of about 30 ms each, roughly nine seconds, so a check that never
		// ends fails on its status instead of hanging.
		for (int i = 0; i < 300 && status == UpdateStatus.CONTINUE; i++) {
			status = manager.update();
			// Runs what was posted to the main thread, such as a dialog being shown, before the
			// test looks for one.
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) {
				dialogMessage = shadowOf(dialog).getMessage().toString();
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				// Idles again so the button's click handler runs before the next frame calls
				// update().
				shadowOf(Looper.getMainLooper()).idle();
			}
			Thread.sleep(30);
		}
		return status;
	}
}
