/*
 * Opens PointPurchaseActivity2 the way BrowserActivity does from a shop link, then drives it
 * through the agreement, catalog, purchase, restore, history and error paths against StubServers
 * and BillingClient.TestStore. Each test uses a fresh random session id so that points and history
 * the server holds do not leak between tests. setUp saves the default locale and
 * ENABLE_GOOGLE_ACCOUNT and tearDown puts them back, and the test store is reset on both sides.
 * Work runs on background threads and the main looper, so every check goes through await, which
 * idles the looper and retries a condition every 20 ms for up to 10 s.
 */
package jp.co.bririnix.android.connect.pointpurchase_v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.android.billingclient.api.BillingClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import jp.co.bririnix.StubServers;
import jp.co.bririnix.android.connect.BrowserActivity;
import jp.co.bririnix.android.connect.ConnectSessionIdManager;
import jp.co.bririnix.android.connect.ProjectConfig;
import jp.co.bririnix.android.connect.R;
import jp.co.bririnix.android.connect.UrlString;
import stubserver.StubServer;

/** The point shop as BrowserActivity opens it, against the billing stand-in and the stand-in payment server. */
@RunWith(RobolectricTestRunner.class)
public class PointPurchaseActivity2Test {
	/**
	 * BrowserActivity's WebViewClient intercepts this link; its jump_no of 7 is what the
	 * AccessStamp request must carry.
	 */
	private static final String SHOP_LINK =
			"https://app.example/rpgk//index.php?branchId=Location&leafId=ToBuyPoint&jump_no=7";

	private StubServer server;
	private String session;
	private Locale locale;
	private boolean googleAccount;

	@Before
	public void setUp() {
		server = StubServers.get();
		server.reset();
		BillingClient.TestStore.reset();
		session = "s-" + UUID.randomUUID();
		locale = Locale.getDefault();
		// Fixed so that text the shop formats by locale is the same on every machine.
		Locale.setDefault(Locale.JAPAN);
		googleAccount = ProjectConfig.ENABLE_GOOGLE_ACCOUNT;
		ProjectConfig.ENABLE_GOOGLE_ACCOUNT = false;
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
		ProjectConfig.ENABLE_GOOGLE_ACCOUNT = googleAccount;
		BillingClient.TestStore.reset();
	}

	@Test
	public void openSendsStampListsCatalogShowsPointsAndHistory() {
		PointPurchaseActivity2 shop = openAndAgree(session);

		// Opening sends exactly one AccessStamp with the link's jump_no, the session and app id
		// 67.
		List<Map<String, String>> stamps = server.requests("AccessStamp");
		assertEquals(1, stamps.size());
		assertEquals("7", stamps.get(0).get("param.jump_no"));
		assertEquals(session, stamps.get(0).get("param.connectSessionId"));
		assertEquals("67", stamps.get(0).get("param.connectAppId"));

		ListView list = shop.findViewById(R.id.purchase_listview);
		ListAdapter adapter = list.getAdapter();
		assertEquals(6, adapter.getCount());
		View row = adapter.getView(1, null, list);           // point_300: 300 + 10 bonus, 360 yen
		// purchase_point shows the total, 300 + 10 = 310, while purchase_bonus shows only the 10.
		assertEquals("310", text(row, R.id.purchase_point));
		assertTrue(text(row, R.id.purchase_price).contains("360"));
		assertEquals("10", text(row, R.id.purchase_bonus));
		assertEquals(View.VISIBLE, row.findViewById(R.id.purchase_bonus).getVisibility());
		// The icon is compared by the resource id its drawable was created from.
		assertEquals(R.drawable.ui_point_icon_002, shadowOf(((ImageView) row.findViewById(R.id.purchase_icon))
				.getDrawable()).getCreatedFromResId());
		View first = adapter.getView(0, null, list);         // point_100 has no bonus
		// With no bonus the bonus view is INVISIBLE, so it still keeps its space in the row.
		assertEquals(View.INVISIBLE, first.findViewById(R.id.purchase_bonus).getVisibility());
		// A fresh session starts with a header balance of 0.
		assertEquals("0", text(shop.getWindow().getDecorView(), R.id.purchase_header_point));

		shop.findViewById(R.id.purchase_button_history).performClick();
		AlertDialog history = awaitDialog(null);
		assertEquals(shop.getString(R.string.recent_transactions), shadowOf(history).getTitle().toString());
		// String.valueOf turns a null message into "null", so this also rules out a dialog with no
		// message.
		assertEquals("", String.valueOf(shadowOf(history).getMessage()));   // a new session has bought nothing
		click(history, AlertDialog.BUTTON_POSITIVE);
		// Closing the history loads the item list again, so GetItemList reaches two; waiting until
		// progress closes leaves nothing running once the test ends.
		await(() -> server.requests("GetItemList").size() == 2 && !busy(shop));
	}

	@Test
	public void unpaidPurchaseReturnsToItemsAndCreditsNothing() {
		PointPurchaseActivity2 shop = openAndAgree(session);
		ListView list = shop.findViewById(R.id.purchase_listview);
		ListAdapter before = list.getAdapter();

		choose(shop, 1);
		// The shop sets a new adapter when it returns to the items, so a different adapter object
		// with no progress showing marks the end of the cancelled flow.
		await(() -> list.getAdapter() != before && !busy(shop));

		List<Map<String, String>> orders = server.requests("NewInitBuyHistory");
		assertEquals(1, orders.size());
		assertEquals("point_300", orders.get(0).get("param.productCode"));
		// The order reached the server and the store flow was launched for point_300, but without
		// payment nothing is owned, no InAppBillingForGoogleVer3 call is made and no points are
		// credited.
		assertEquals(List.of("point_300"), BillingClient.TestStore.launchedSkus());
		assertTrue(BillingClient.TestStore.ownedPurchases().isEmpty());
		assertTrue(server.requests("InAppBillingForGoogleVer3").isEmpty());
		assertEquals(0, server.points(session));
		assertEquals("0", text(shop.getWindow().getDecorView(), R.id.purchase_header_point));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void paidPurchaseCreditsOnceConsumesLogsAndShowsTotal() {
		PointPurchaseActivity2 shop = openAndAgree(session);
		BillingClient.TestStore.setPay(true);
		// Clears tracked events so the list checked below holds only this purchase's.
		Adjust.resetForTests();

		choose(shop, 1);
		AlertDialog done = awaitDialog("Thank you");
		assertTrue(shadowOf(done).getMessage().toString().endsWith("310ポイント"));
		// Consuming can finish after the thank-you dialog, so the test waits for it.
		await(() -> !BillingClient.TestStore.consumedPurchaseTokens().isEmpty());
		String token = BillingClient.TestStore.consumedPurchaseTokens().get(0);
		// The second WritePaymentLog is the finishing one; it must carry finish 1, the consumed
		// token and the paymentId the crediting call returned.
		await(() -> server.requests("WritePaymentLog").size() == 2);

		assertEquals(1, server.requests("InAppBillingForGoogleVer3").size());
		assertEquals(310, server.points(session));
		assertTrue(BillingClient.TestStore.ownedPurchases().isEmpty());
		// The regex keeps only the digits of paymentId from the JSON answer, so they can be
		// compared with what the finish log sent.
		String paymentId = server.requests("InAppBillingForGoogleVer3").get(0).get("response")
				.replaceAll(".*\"paymentId\":\"([0-9]+)\".*", "$1");
		Map<String, String> finish = server.requests("WritePaymentLog").get(1);
		assertEquals("1", finish.get("param.finish"));
		assertEquals(token, finish.get("param.purchaseToken"));
		assertEquals(paymentId, finish.get("param.paymentId"));
		assertTrue(finish.get("response").contains("\"statusId\":\"8\""));
		// the chosen item is reported to Adjust
		assertEquals(List.of("85p9de"), Adjust.trackedEventTokensForTests());

		click(done, AlertDialog.BUTTON_POSITIVE);
		// After the dialog closes, the header is reloaded and shows the 310 credited points.
		await(() -> !busy(shop) && "310".equals(text(shop.getWindow().getDecorView(), R.id.purchase_header_point)));
		shop.findViewById(R.id.purchase_button_history).performClick();
		assertTrue(shadowOf(awaitDialog(null)).getMessage().toString().contains("310ポイント"));
	}

	@Test
	public void ownedUnconsumedPurchaseIsRestoredOnOpenOnce() {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		BillingClient.TestStore.addOwnedPurchase(pkg, "point_300", null);

		// Uses open and agrees by hand so the test can wait for the restore result dialog itself.
		PointPurchaseActivity2 shop = open(session);
		click(awaitDialog("terms of use"), AlertDialog.BUTTON_POSITIVE);
		AlertDialog restored = awaitDialog(shop.getString(R.string.PointPurchase_recovery_success_v3));
		await(() -> BillingClient.TestStore.ownedPurchases().isEmpty());
		assertEquals(1, BillingClient.TestStore.consumedPurchaseTokens().size());
		assertEquals(310, server.points(session));
		click(restored, AlertDialog.BUTTON_POSITIVE);
		await(() -> !busy(shop) && "310".equals(text(shop.getWindow().getDecorView(), R.id.purchase_header_point)));

		// A second open with the same session makes no further restore call and the balance stays
		// 310, so the consumed purchase is credited only once.
		openAndAgree(session);
		assertEquals(1, server.requests("restoreForGoogleVer3").size());
		assertEquals(310, server.points(session));
	}

	@Test
	public void agreementComesBeforeAnyPurchaseAndAttentionShowsItsText() throws InterruptedException {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		// This owned purchase must stay untouched while the agreement is declined.
		BillingClient.TestStore.addOwnedPurchase(pkg, "point_100", null);

		PointPurchaseActivity2 shop = open(session);
		AlertDialog agreement = awaitDialog("terms of use");
		String text = shadowOf(agreement).getMessage().toString();
		assertTrue(text.contains(shop.getString(R.string.app_name)));
		// The %app_name placeholder in the terms must be replaced by the app name.
		assertFalse(text.contains("%app_name"));
		// Declining finishes the shop before any item list request or restore; the purchase is
		// still owned.
		click(agreement, AlertDialog.BUTTON_NEGATIVE);
		await(shop::isFinishing);
		assertTrue(server.requests("GetItemList").isEmpty());
		assertTrue(server.requests("restoreForGoogleVer3").isEmpty());
		assertEquals(1, BillingClient.TestStore.ownedPurchases().size());

		// Clears the owned purchase so the second shop opens with no restore dialog in the way.
		BillingClient.TestStore.reset();
		PointPurchaseActivity2 second = openAndAgree(session);
		second.findViewById(R.id.purchase_button_attention).performClick();
		assertEquals(second.getString(R.string.attention), shadowOf(awaitDialog(null)).getMessage().toString());

		// the terms page opens in the popup; its script's messages, which the shop never polls, hold it not
		second.findViewById(R.id.purchase_button_agreement).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Reads the private fields mCustomWebDialog and its mWebView to reach the popup's WebView.
		WebView terms = ReflectionHelpers.getField(ReflectionHelpers.getField(second, "mCustomWebDialog"), "mWebView");
		assertEquals(UrlString.URL_AGREEMENT[UrlString.urlBase], shadowOf(terms).getLastLoadedUrl());
		Object js = shadowOf(terms).getJavascriptInterface("UnityInterface");
		// pushMessage runs on its own thread with a ten second join, so if it waited for a reader
		// the test would fail at isAlive instead of hanging.
		Thread script = new Thread(() -> ReflectionHelpers.callInstanceMethod(js, "pushMessage",
				ReflectionHelpers.ClassParameter.from(String.class, "agreed")));
		script.start();
		script.join(10_000);
		assertFalse(script.isAlive());
	}

	@Test
	public void serverErrorOffersRetryAndEnd() {
		// no login: the server refuses the history of an empty session
		PointPurchaseActivity2 shop = open("");
		click(awaitDialog("terms of use"), AlertDialog.BUTTON_POSITIVE);
		// The refused GetBuyHistryList request becomes the common network error, with Retry and
		// Quit buttons.
		AlertDialog error = awaitDialog(shop.getString(R.string.PointPurchase_dialog_netError_CommonMessage));
		assertEquals("Retry", error.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Quit", error.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertEquals(1, server.requests("GetBuyHistryList").size());

		// Retry repeats the history request; the test waits for the second request and for a new
		// alert, distinct from the old one, to be showing.
		click(error, AlertDialog.BUTTON_POSITIVE);
		await(() -> server.requests("GetBuyHistryList").size() == 2 && ShadowAlertDialog.getLatestAlertDialog() != error
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(shop.isFinishing());

		// Quit on the repeated error finishes the shop.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		await(shop::isFinishing);
	}

	@Test
	public void aRefusedItemListOffersRetryAndEnd() throws IOException {
		// The server thread appends while the test thread reads, hence a CopyOnWriteArrayList.
		List<String> asked = new CopyOnWriteArrayList<>();
		// A local HttpServer that returns this refusal to every request and records each request
		// in asked.
		HttpServer payHost = StubServers.answering("{\"respondFlag\":\"0\",\"errorCode\":\"2\"}", asked);
		String real = ApiUrlString.URL_CONNECT_API[UrlString.urlBase];
		// The static URL entry for the current base is pointed at the local server; finally
		// restores it and stops the server even when an assertion fails.
		ApiUrlString.URL_CONNECT_API[UrlString.urlBase] = "http://localhost:" + payHost.getAddress().getPort()
				+ "/payment/index.php?branchId=Api&leafId=";
		try {
			PointPurchaseActivity2 shop = open(session);
			click(awaitDialog("terms of use"), AlertDialog.BUTTON_POSITIVE);
			AlertDialog error = awaitDialog(shop.getString(R.string.PointPurchase_dialog_netError_CommonMessage));
			assertEquals("Retry", error.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
			assertEquals("Quit", error.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

			click(error, AlertDialog.BUTTON_POSITIVE);
			// Two GetItemList requests in asked show that Retry really asked again.
			await(() -> asked.stream().filter(q -> q.endsWith("leafId=GetItemList")).count() == 2
					&& ShadowAlertDialog.getLatestAlertDialog() != error && ShadowAlertDialog.getLatestAlertDialog().isShowing());
			click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
			await(shop::isFinishing);
			// Quitting leaves no progress dialog showing.
			assertFalse(busy(shop));
		} finally {
			ApiUrlString.URL_CONNECT_API[UrlString.urlBase] = real;
			payHost.stop(0);
		}
	}

	@Test
	public void aProductTheStoreLacksEndsInTheServiceError() throws IOException {
		// A copy of the catalog minus its point_5000 line is named through stub.billing.catalog;
		// finally clears the property and deletes the copy.
		File catalog = File.createTempFile("billing-catalog", ".txt");
		List<String> lines = Files.readAllLines(Paths.get("stubs/billing-catalog.txt"));
		lines.removeIf(line -> line.startsWith("point_5000\t"));
		Files.write(catalog.toPath(), lines);
		System.setProperty("stub.billing.catalog", catalog.getPath());
		try {
			BillingClient.TestStore.reset();
			PointPurchaseActivity2 shop = openAndAgree(session);
			// Position 5 is the row ordered as point_5000.
			choose(shop, 5);
			AlertDialog error = awaitDialog(shop.getString(R.string.PointPurchase_dialog_fail_run_purchase_screen));
			assertEquals("point_5000", server.requests("NewInitBuyHistory").get(0).get("param.productCode"));
			// The server received the order, but no store flow was launched; the error's button
			// finishes the shop.
			assertTrue(BillingClient.TestStore.launchedSkus().isEmpty());
			click(error, AlertDialog.BUTTON_POSITIVE);
			await(shop::isFinishing);
		} finally {
			System.clearProperty("stub.billing.catalog");
			catalog.delete();
		}
	}

	// ------------------------------------------------------------------ helpers

	/** The shop as the connect screen opens it from a point-shop link (jump_no 7). */
	private static PointPurchaseActivity2 open(String sessionId) {
		// The session is set in the singleton before BrowserActivity is built, so the shop gets it
		// from there.
		ConnectSessionIdManager.getInstance().setSessionId(sessionId);
		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
		WebView web = browser.findViewById(R.id.webview);
		// A true return means the browser handles the shop link itself and does not load it; it
		// then asks for confirmation in a dialog.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, SHOP_LINK));
		click(awaitDialog(browser.getString(R.string.pointpurchase)), AlertDialog.BUTTON_POSITIVE);
		Intent[] next = new Intent[1];
		// The array lets the lambda keep the intent it found; polling is needed because the start
		// can follow background work.
		await(() -> (next[0] = shadowOf(browser).getNextStartedActivity()) != null);
		assertEquals(PointPurchaseActivity2.class.getName(), next[0].getComponent().getClassName());
		return Robolectric.buildActivity(PointPurchaseActivity2.class, next[0]).setup().get();
	}

	private static PointPurchaseActivity2 openAndAgree(String sessionId) {
		PointPurchaseActivity2 shop = open(sessionId);
		click(awaitDialog("terms of use"), AlertDialog.BUTTON_POSITIVE);
		ListView list = shop.findViewById(R.id.purchase_listview);
		// A non-null adapter with no progress showing means the catalog has loaded and no request
		// is in flight.
		await(() -> list.getAdapter() != null && !busy(shop));
		return shop;
	}

	private static void choose(PointPurchaseActivity2 shop, int position) {
		ListView list = shop.findViewById(R.id.purchase_listview);
		// performItemClick needs a row view; the position doubles as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** The shop's progress dialog is showing. */
	private static boolean busy(PointPurchaseActivity2 shop) {
		// The field is null until the shop first shows progress, which counts as not busy.
		Dialog progress = ReflectionHelpers.getField(shop, "mCustomProgressDialog");
		return progress != null && progress.isShowing();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void click(AlertDialog dialog, int which) {
		Button b = dialog.getButton(which);
		b.performClick();
		// Runs the work posted by the click before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a showing alert whose message contains part (any showing alert for null). */
	private static AlertDialog awaitDialog(String part) {
		await(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && (part == null
					|| String.valueOf(shadowOf(d).getMessage()).contains(part));
		});
		// Reads the latest alert again; the condition has just held for it.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10_000;
		while (true) {
			// Background threads post to the main looper, which runs queued work here only when
			// idle() is called, so each round idles before checking.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			// fail throws, which ends the loop after about ten seconds.
			if (System.currentTimeMillis() > end) fail("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Wrapping the interruption lets await declare no checked exception.
				throw new AssertionError(e);
			}
		}
	}
}
