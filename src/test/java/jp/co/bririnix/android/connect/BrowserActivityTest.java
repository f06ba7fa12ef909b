/*
 * Opens BrowserActivity the same way the game does: Eko starts Appli, and Appli starts the browser
 * for a result. The test calls the WebViewClient callbacks itself instead of loading real pages.
 * Requests made by the code go to the shared local server from StubServers, and the tests count
 * and inspect what it recorded. setUp resets static state that outlives a test in the same JVM.
 * Some assertions filter by session or count, because requests from earlier tests may still be
 * arriving.
 */
package jp.co.bririnix.android.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import jp.co.bririnix.StubServers;
import jp.co.bririnix.android.connect.account.AccountActivity;
import jp.co.bririnix.android.connect.account.AccountActivityLayout;
import jp.co.bririnix.android.connect.account.DialogInnerLayout;
import jp.co.bririnix.android.connect.iconlink.IconLinkButton;
import jp.co.bririnix.android.connect.util.SharedDataManager;
import jp.co.bririnix.eko_main.AppInfo;
import jp.co.bririnix.eko_main.Appli;
import jp.co.bririnix.eko_main.Eko;
import stubserver.StubServer;

/** The connect web screen, opened from Eko as Unity opens it; the test plays the page's part. */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
	/**
	 * The expectations below append connect_app_id=67, the same id passed here.
	 */
	private static final String CONNECT_TOP = UrlString.getUrlConnectTop("67");

	private StubServer server;
	private Eko eko;
	private Appli appli;
	/**
	 * The request Appli made to open the browser; it is needed to hand the browser's result back
	 * to Appli.
	 */
	private ShadowActivity.IntentForResult toBrowser;

	@Before
	public void setUp() {
		server = StubServers.get();
		server.reset();
		// The config is read from resources first, so the footer and push flags forced on below
		// take precedence.
		ProjectConfig.readFile(RuntimeEnvironment.getApplication().getString(R.string.connectsdkcfg));
		ProjectConfig.ENABLE_APPLICATION_FOOTER = true;
		ProjectConfig.ENABLE_PUSH_NOTIFICATION = true;
		ProjectConfig.clearPushID();
		// Static fields keep their values between tests in one JVM, so each one this file depends
		// on is set back here.
		BrowserActivity.isPushBackKey = false;
		BrowserActivity.setStartedAppLog(true);
		ConnectSessionIdManager.getInstance().initSessionId();
		// Removes session cookies left by earlier tests, which would otherwise count as already
		// logged in.
		CookieManager.getInstance().removeAllCookies(null);
	}

	@Test
	public void unityOpensTheScreenOnTheRequestedUrlAndTheGameTopLinkReturnsTheSession() {
		// A plain start passes no URL, so the browser falls back to the connect top with the app
		// id appended.
		BrowserActivity browser = open(e -> e.startActivityAppli());
		assertEquals(CONNECT_TOP + "&connect_app_id=67", loadedUrl(browser));

		// The third value of the array comes back from getMaxCharaLevel as 25.
		browser = open(e -> e.onBrowser(new int[]{6, 0, 25}));
		assertEquals("https://app.example/rpgk/index.php?branchId=Profile&leafId=MyPage&connect_app_id=67&jump_id=6", loadedUrl(browser));
		assertEquals(25, browser.getMaxCharaLevel(loadedUrl(browser)));

		browser = open(e -> e.startBrowserURL("https://app.example/rpgk/index.php?branchId=Event", -1, 40));
		assertEquals("https://app.example/rpgk/index.php?branchId=Event&connect_app_id=67", loadedUrl(browser));

		// the page logs in and links to the game top
		String gameTop = AppliActivity.getUrlGameTop() + "&event=ev1";
		// Any URL that starts with the game top counts; the added event parameter shows that the
		// query is passed through whole.
		CookieManager.getInstance().setCookie(gameTop, "connect_session_id=S100; path=/");
		assertTrue(client(browser).shouldOverrideUrlLoading(webView(browser), gameTop));
		assertTrue(browser.isFinishing());
		// Hands the browser's result to Appli, as the system would when the browser closes.
		shadowOf(appli).receiveResult(toBrowser.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		assertEquals("S100", AppInfo.getConnectSessionId());
		assertEquals("branchId=Profile&leafId=MyPage&event=ev1", AppInfo.getEventPageUrl());
		assertTrue(appli.isFinishing());
		// started again, Appli keeps the browser's session over its launch extras
		appli.onStart();
		assertEquals("S100", appli.getConnectSessionId());

		// the back key leaves the screen
		browser = open(e -> e.startActivityAppli());
		assertTrue(browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(browser.isFinishing());
		assertTrue(AppliActivity.getBrowsePushBackKey());
	}

	@Test
	@Config(shadows = PostRecordingWebView.class)
	public void aStoredLoginIsPostedToTheAutoLoginFirstAndTheRequestedPageFollows() {
		// The password contains a space to show the encoding: it is posted as pass+1.
		SharedDataManager.saveAutoInputId(RuntimeEnvironment.getApplication(), "user1", "pass 1");
		BrowserActivity browser = open(e -> e.startBrowserURL("https://app.example/rpgk/index.php?branchId=Event", -1, 1));
		PostRecordingWebView web = Shadow.extract(webView(browser));
		// With a stored login the first request is a post to the auto-login URL, not a load of the
		// requested page.
		assertEquals(UrlString.getUrlAutoLoginSendPostData(), web.postedUrl);
		// The session id is empty because setUp reset the manager.
		assertEquals("connect_auto_input=user1&connect_auto_input_pw=pass+1&connect_session_id=", web.postedData);
		assertTrue(BrowserActivity.getWakeupLoginStatus());
		assertFalse(eko.isFinishedNativeLoginPhase());

		// Finishing the auto-login URL ends the wake-up login, which lets Eko leave its native
		// login phase, and loads the requested page.
		client(browser).onPageFinished(webView(browser), UrlString.getUrlAutoLoginSendPostData());
		assertTrue(eko.isFinishedNativeLoginPhase());
		assertEquals("https://app.example/rpgk/index.php?branchId=Event&connect_app_id=67", loadedUrl(browser));
	}

	@Test
	public void eachFinishedPageGetsTheFooterWhoseButtonsLoadTheirLinks() {
		BrowserActivity browser = open(e -> e.startActivityAppli());
		// The footer request sends this login_count. The value 12 lets this test pick out its own
		// request among requests from earlier tests.
		CookieManager.getInstance().setCookie("http://" + UrlString.getSendCookieConnectDomainName(), "login_count=12");
		finishPage(browser, CONNECT_TOP);
		View footer = browser.findViewById(R.id.layout_iconlink_base);
		// The footer fills in from a background request, so the test polls instead of asserting at
		// once.
		waitFor(() -> footer.getVisibility() == View.VISIBLE);

		// (earlier tests' pages may still be asking with the default count 1)
		long asked = server.requests("GetCommonFooterData").stream().filter(r -> "12".equals(r.get("param.login_count"))).count();
		assertEquals(1, asked);
		IconLinkButton shop = (IconLinkButton) browser.findViewById(R.id.footerButton3);
		IconLinkButton diary = (IconLinkButton) browser.findViewById(R.id.footerButton6);
		// The shop button is enabled; the diary button is disabled and shows the lock image.
		assertTrue(shop.isEnable);
		assertFalse(diary.isEnable);
		assertEquals(R.drawable.subiconlink_106_lock, shadowOf(diary.getDrawable()).getCreatedFromResId());
		// badges: the login count on button 2, NEW on 3, EVENT on 5
		assertEquals(R.drawable.icon_base02, badge(browser, R.id.footerBadge2_1));
		assertEquals(R.drawable.icon_2, badge(browser, R.id.footerBadge2_2));
		assertEquals(R.drawable.icon_1, badge(browser, R.id.footerBadge2_3));
		assertEquals(R.drawable.icon_new, badge(browser, R.id.footerBadge3_1));
		assertEquals(R.drawable.icon_event, badge(browser, R.id.footerBadge5_1));
		assertEquals(View.GONE, browser.findViewById(R.id.footerBadge6_1).getVisibility());

		// Clicking the shop button loads its link with the app id appended.
		shop.performClick();
		assertEquals("https://app.example/rpgk//index.php?branchId=Location&leafId=ToBuyPoint&connect_app_id=67", loadedUrl(browser));

		// a failed request is asked once more, then the held footer shows
		StubServers.stop();
		try {
			footer.setVisibility(View.GONE);
			finishPage(browser, CONNECT_TOP);
			waitFor(() -> footer.getVisibility() == View.VISIBLE);
			assertTrue(shop.isEnable);
		} finally {
			// Always starts the server again so that later tests can use it.
			server = StubServers.get();
		}
	}

	@Test
	public void aFooterImageNumberWithoutARowShowsTheErrorImage() throws IOException {
		// Footer data as the host returns it, Base64-encoded below: six url and img pairs, with
		// url6 empty.
		String data = "{\"data\":{\"def\":\"https://app.example/top\",\"url1\":\"https://app.example/1\",\"url2\":\"https://app.example/2\","
				+ "\"url3\":\"https://app.example/3\",\"url4\":\"https://app.example/4\",\"url5\":\"https://app.example/5\",\"url6\":\"\","
				+ "\"img1\":\"1\",\"img2\":\"9\",\"img3\":\"109\",\"img4\":\"104\",\"img5\":\"8\",\"img6\":\"6\"}}";
		HttpServer appHost = StubServers.answering(Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8)), new ArrayList<>());
		// The URL array is static, so the real entry is saved here, pointed at the local host, and
		// put back in finally.
		String real = UrlString.URL_FOOTER_REGIST[UrlString.urlBase];
		UrlString.URL_FOOTER_REGIST[UrlString.urlBase] = "http://localhost:" + appHost.getAddress().getPort() + "/rpgk/index_rpgk_api.php?leafId=GetCommonFooterData";
		try {
			BrowserActivity browser = open(e -> e.startActivityAppli());
			finishPage(browser, CONNECT_TOP);
			View footer = browser.findViewById(R.id.layout_iconlink_base);
			waitFor(() -> footer.getVisibility() == View.VISIBLE);
			// Image expected for each button, in button order; two of the image numbers give the
			// error image.
			int[] shown = {R.drawable.button_game, R.drawable.button_error, R.drawable.button_error,
					R.drawable.button_gacha, R.drawable.button_event, R.drawable.subiconlink_106_lock};
			int[] buttons = {R.id.footerButton1, R.id.footerButton2, R.id.footerButton3, R.id.footerButton4, R.id.footerButton5, R.id.footerButton6};
			for (int i = 0; i < buttons.length; i++) {
				ImageView button = (ImageView) browser.findViewById(buttons[i]);
				assertEquals(shown[i], shadowOf(button.getDrawable()).getCreatedFromResId());
			}
		} finally {
			UrlString.URL_FOOTER_REGIST[UrlString.urlBase] = real;
			appHost.stop(0);
		}
	}

	@Test
	public void theStartLogIsSentOnceALaunchWhenLoggedIn() {
		BrowserActivity browser = open(e -> e.startActivityAppli());
		// The page finishes three times, the last two with a session cookie, and the start log for
		// S200 must still arrive only once.
		finishPage(browser, CONNECT_TOP);
		CookieManager.getInstance().setCookie(CONNECT_TOP, "connect_session_id=S200; path=/");
		finishPage(browser, CONNECT_TOP);
		finishPage(browser, CONNECT_TOP);
		waitFor(() -> startLogs("S200") == 1);
		// Waits one more round after the first log arrives, so that a late second log would be
		// counted.
		sleepAndIdle();
		assertEquals(1, startLogs("S200"));
		assertEquals("67", server.requests("RecordLoginLog").get(0).get("param.connect_app_id"));
	}

	@Test
	public void ekoRegistersThePushTokenOnceLoggedIn() {
		// The session id is set before Eko starts, so the token registration carries it.
		ConnectSessionIdManager.getInstance().setSessionId("S300");
		Robolectric.buildActivity(Eko.class).setup();
		waitFor(() -> server.pushToken("S300") != null);
	}

	@Test
	@Config(shadows = PostRecordingWebView.class)
	public void theGoogleAccountChooserRunsUntilTheFirstLoginEnds() {
		// Turns the first-login state back on, because statics outlive tests and
		// saveMigrationCookie at the end of this test ends that state.
		ReflectionHelpers.setStaticField(AccountActivity.class, "sFirstLoggedIn", true);
		// no Google account: the chooser closes at once and the login page stays
		BrowserActivity browser = open(e -> e.startActivityAppli());
		// With no accounts on the device, the chooser finishes during setup.
		AccountActivity chooser = Robolectric.buildActivity(AccountActivity.class, nextForResult(browser, AccountActivity.class).intent).setup().get();
		assertTrue(chooser.isFinishing());
		assertEquals(CONNECT_TOP + "&connect_app_id=67", loadedUrl(browser));

		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("first@example.com", "com.google"));
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("player@example.com", "com.google"));
		browser = open(e -> e.startActivityAppli());
		ShadowActivity.IntentForResult toChooser = nextForResult(browser, AccountActivity.class);

		chooser = Robolectric.buildActivity(AccountActivity.class, toChooser.intent).setup().get();
		ListView list = (ListView) chooser.findViewById(AccountActivityLayout.ID.ACCOUNT_LIST.ordinal());
		// populateItems creates the row views, so getChildAt and performItemClick have a row to
		// act on.
		shadowOf(list).populateItems();
		assertEquals(2, list.getCount());
		list.performItemClick(list.getChildAt(1), 1, 1);
		// "No" must leave the chooser open, so the same row can be chosen again.
		ShadowDialog.getLatestDialog().findViewById(DialogInnerLayout.ID.BUTTON_NEGATIVE.ordinal()).performClick();
		assertFalse(chooser.isFinishing());
		list.performItemClick(list.getChildAt(1), 1, 1);
		ShadowDialog.getLatestDialog().findViewById(DialogInnerLayout.ID.BUTTON_POSITIVE.ordinal()).performClick();
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		// The chosen address is stored under the preference name connect_google_account.
		assertEquals("player@example.com", new SharedDataManager(chooser).readPreferenceData("connect_google_account"));

		// Delivering the result makes the browser post the address, encoded, to the account auth
		// URL.
		shadowOf(browser).receiveResult(toChooser.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		PostRecordingWebView web = Shadow.extract(webView(browser));
		assertEquals(UrlString.URL_GOOGLE_AUTH_API[0], web.postedUrl);
		assertEquals("account=player%40example.com&connect_session_id=", web.postedData);
		// Ends the first-login state, so the next open starts no chooser.
		eko.saveMigrationCookie();
		assertNull(nextForResult(open(e -> e.startActivityAppli()), AccountActivity.class));
	}

	@Test
	public void aLaunchFromAPushIsReportedOnceLoggedIn() {
		// The push id is set before launch, so the first logged-in page reports it.
		ProjectConfig.setPushID("push-9");
		BrowserActivity browser = open(e -> e.startActivityAppli());
		CookieManager.getInstance().setCookie(CONNECT_TOP, "connect_session_id=S500; path=/");
		finishPage(browser, CONNECT_TOP);
		waitFor(() -> server.requests("PushLogin").size() == 1);
		Map<String, String> touch = server.requests("PushLogin").get(0);
		assertEquals("push-9", touch.get("param.push_id"));
		assertEquals("S500", touch.get("param.connect_session_id"));
		assertFalse(ProjectConfig.hasPushID());
	}

	/** Start logs of a session (earlier tests' logs may still be arriving). */
	private long startLogs(String session) {
		return server.requests("RecordLoginLog").stream().filter(r -> session.equals(r.get("param.connect_session_id"))).count();
	}

	/** Starts Eko, lets Unity's call open Appli, and Appli the web screen. */
	private BrowserActivity open(Consumer<Eko> unity) {
		// One Eko per test instance, reused by every open call in that test.
		if (eko == null) {
			eko = Robolectric.buildActivity(Eko.class).setup().get();
		}
		unity.accept(eko);
		// Appli comes from Eko's queue of started activities, and the browser from Appli's queue
		// of activities started for a result.
		appli = Robolectric.buildActivity(Appli.class, nextStarted(eko, Appli.class)).setup().get();
		toBrowser = nextForResult(appli, BrowserActivity.class);
		return Robolectric.buildActivity(BrowserActivity.class, toBrowser.intent).setup().get();
	}

	/** The next activity started (in the app's queue) of the given class. */
	private static Intent nextStarted(Activity from, Class<?> cls) {
		// Takes intents off the queue up to and including the match; intents for other classes
		// before it are discarded.
		for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
			if (cls.getName().equals(i.getComponent().getClassName())) {
				return i;
			}
		}
		throw new AssertionError(cls.getName() + " not started");
	}

	private static ShadowActivity.IntentForResult nextForResult(Activity from, Class<?> cls) {
		for (ShadowActivity.IntentForResult r; (r = shadowOf(from).getNextStartedActivityForResult()) != null; ) {
			if (cls.getName().equals(r.intent.getComponent().getClassName())) {
				return r;
			}
		}
		// Returns null instead of failing, so a test can assert that no chooser was started.
		return null;
	}

	private static WebView webView(BrowserActivity browser) {
		return (WebView) browser.findViewById(R.id.webview);
	}

	private static WebViewClient client(BrowserActivity browser) {
		return shadowOf(webView(browser)).getWebViewClient();
	}

	private static String loadedUrl(BrowserActivity browser) {
		return shadowOf(webView(browser)).getLastLoadedUrl();
	}

	/**
	 * Calls both callbacks in the order the WebView would, so the footer and the indicator see the
	 * start of the page before its finish.
	 */
	private static void finishPage(BrowserActivity browser, String url) {
		client(browser).onPageStarted(webView(browser), url, null);
		client(browser).onPageFinished(webView(browser), url);
	}

	private static int badge(BrowserActivity browser, int id) {
		ImageView view = (ImageView) browser.findViewById(id);
		assertEquals(View.VISIBLE, view.getVisibility());
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private static void waitFor(BooleanSupplier condition) {
		// Up to 200 rounds of 50 ms, about 10 seconds, then asserts, so a timeout fails with the
		// condition still false.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			sleepAndIdle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private static void sleepAndIdle() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		// Runs queued main-looper messages, which is where handler results from background threads
		// arrive.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Robolectric's WebView drops postUrl; this one keeps the last post. */
	@Implements(WebView.class)
	public static class PostRecordingWebView extends ShadowWebView {
		String postedUrl;
		String postedData;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			// Keeps only the last post; the bytes are decoded with the platform default charset.
			postedUrl = url;
			postedData = new String(postData);
		}
	}
}
