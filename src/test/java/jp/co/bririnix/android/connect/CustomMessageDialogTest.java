/*
 * Drives CustomMessageDialog on an Eko activity built by Robolectric through its whole cycle:
 * polling and closing before anything is shown, showing text, replacing the text, closing, and two
 * show calls made from another thread before the main looper runs. The status it reports is 1
 * before any popup, 2 while one is shown and 0 after a close. textOf finds the TextView by a fixed
 * path through the dialog's views, so the test depends on that exact nesting.
 */
package jp.co.bririnix.android.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.co.bririnix.eko_main.Eko;

/** The text popup Unity opens over Eko. */
@RunWith(RobolectricTestRunner.class)
public class CustomMessageDialogTest {

	@Test
	public void showsTextClosesAndAnswersPolls() throws InterruptedException {
		Eko eko = Robolectric.buildActivity(Eko.class).setup().get();
		CustomMessageDialog popup = new CustomMessageDialog(eko);
		assertNull(popup.pollWebViewMessage());
		// Closing with no dialog open must not throw, and the status stays at 1.
		popup.closeWebDialog(); // nothing open yet
		assertEquals(1, popup.getStatusPopup());

		popup.startPopup("Maintenance until 15:00");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		TextView text = textOf(dialog);
		assertEquals("Maintenance until 15:00", text.getText().toString());
		assertEquals(2, popup.getStatusPopup());

		popup.startPopup("Back at 16:00");
		// A second startPopup while the first dialog is showing reuses that dialog, so the
		// TextView found earlier receives the new text.
		assertSame(dialog, ShadowDialog.getLatestDialog());
		assertTrue(dialog.isShowing());
		assertEquals("Back at 16:00", text.getText().toString());

		popup.closeWebDialog();
		assertFalse(dialog.isShowing());
		assertEquals(0, popup.getStatusPopup());
		assertNull(popup.pollWebViewMessage());

		// Unity's thread calls twice before the UI thread runs: one dialog shows the last text
		CustomMessageDialog fromUnity = new CustomMessageDialog(eko);
		// Both calls run off the main thread and are joined before idle() runs the main looper, so
		// both are queued before either runs; the dialog shown must carry only the last text.
		Thread unity = new Thread(() -> {
			fromUnity.startPopup("Maintenance");
			fromUnity.startPopup("Maintenance until 17:00");
		});
		unity.start();
		unity.join();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown.isShowing());
		assertEquals("Maintenance until 17:00", textOf(shown).getText().toString());
		assertEquals(2, fromUnity.getStatusPopup());
	}

	/**
	 * Expects content, then a FrameLayout, then a ScrollView, then the TextView, each as child 0;
	 * a different layout makes these casts throw.
	 */
	private static TextView textOf(Dialog dialog) {
		FrameLayout content = (FrameLayout) dialog.findViewById(android.R.id.content);
		ScrollView scroll = (ScrollView) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
		return (TextView) scroll.getChildAt(0);
	}
}
