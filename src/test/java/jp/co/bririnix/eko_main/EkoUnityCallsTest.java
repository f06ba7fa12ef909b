/*
 * Calls Eko's public methods the way Unity's scripts do and checks cookies, stored accounts and
 * ids, info dialogs, mail, the App Driver settings, the popup WebView dialog and launch URIs. The
 * cookie store is replaced through the WebCookies shadow by JAR, so domain matching and expiry act
 * on real cookie rules. reset() clears the static state in AppInfo, the session, the URL base and
 * the flags before every test, and a test also calls it to stand for a new process.
 */
package jp.co.bririnix.eko_main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RoboCookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.CookiePolicy;
import java.net.URI;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import jp.co.bririnix.android.connect.BrowserActivity;
import jp.co.bririnix.android.connect.ConnectSessionIdManager;
import jp.co.bririnix.android.connect.ProjectConfig;
import jp.co.bririnix.android.connect.UrlString;
import jp.co.bririnix.android.connect.util.SharedDataManager;
import jp.co.bririnix.eko_tw.R;

/** Eko's public methods as Unity's scripts call them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EkoUnityCallsTest.WebCookies.class)
public class EkoUnityCallsTest {
	/**
	 * TOP is the first login-top URL on the connect domain, and APP is a host under that domain.
	 */
	static final String TOP = UrlString.URL_CONNECT_LOGINTOP[0];
	static final String APP = "http://app-sp.service-portal.example/";

	/**
	 * WebView's cookie store as the platform keeps it (attribute names in any case, a Domain that
	 * reaches subdomains and must match the setting page, a past expiry deletes): Robolectric's
	 * store reads only "Expires", ignores Domain and never deletes.
	 */
	@Implements(CookieManager.class)
	public static class WebCookies {
		/**
		 * Every CookieManager.getInstance() call in the code under test returns JAR, so the tests
		 * read the same cookies Eko wrote.
		 */
		@Implementation
		protected static CookieManager getInstance() {
			return JAR;
		}
	}

	static final CookieManager JAR = new RoboCookieManager() {
		// A null store makes java.net.CookieManager keep cookies in its own memory.
		// ACCEPT_ORIGINAL_SERVER refuses a cookie whose Domain does not match the host it was set
		// for.
		java.net.CookieManager jar = new java.net.CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);

		@Override
		public void setCookie(String url, String value) {
			try {
				// Each value is handed over as a Set-Cookie header and parsed with its attributes.
				// A URI or parse failure becomes unchecked, so the test stops there.
				jar.put(URI.create(url), Map.of("Set-Cookie", List.of(value)));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public String getCookie(String url) {
			try {
				List<String> c = jar.get(URI.create(url), Map.of()).get("Cookie");
				// The jar answers with a "Cookie" list of name=value pairs, joined the way WebView
				// returns them. No cookies gives null, not an empty string.
				return c == null || c.isEmpty() ? null : String.join("; ", c);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void removeAllCookie() {
			jar.getCookieStore().removeAll();
		}

		@Override
		public void removeExpiredCookie() {
		}
	};

	@Before
	public void reset() {
		JAR.removeAllCookie();
		ProjectConfig.ENABLE_APP_DRIVER = false;
		UrlString.urlBase = 0;
		AppInfo.setConnectId(null);
		AppInfo.setConnectPw(null);
		AppInfo.setMigrationId(null);
		AppInfo.setSmartphoneMigrationId(null);
		AppInfo.setTermUUID(null);
		ConnectSessionIdManager.getInstance().initSessionId();
		BrowserActivity.setLoginStatus(false);
	}

	@After
	public void restore() {
		UrlString.urlBase = 0;
		ProjectConfig.ENABLE_APP_DRIVER = false;
	}

	static Eko start(Intent intent) {
		return Robolectric.buildActivity(Eko.class, intent).setup().get();
	}

	/**
	 * Picks one named value out of the Cookie header JAR gives for the URL, using the session
	 * manager's parser.
	 */
	static String value(String url, String name) {
		return ConnectSessionIdManager.getInstance().getCookieValue(JAR.getCookie(url), name);
	}

	@Test
	public void cookiesAndAccount() {
		Eko eko = start(null);
		// A fresh start has no stored account, no finished login data and no token cookie, which
		// reads as "".
		assertFalse(eko.loadEncodedConnectAccount());
		assertFalse(eko.isFinishedLoginDataSettings());
		assertEquals("", eko.getGoogleAuthToken());

		// both domains: the connect domain's cookie reaches its subdomain too
		eko.saveConnectSessionId("S1");
		assertEquals("connect_session_id=S1", JAR.getCookie(TOP));
		// APP receives two copies, one for each domain.
		assertEquals("connect_session_id=S1; connect_session_id=S1", JAR.getCookie(APP));
		assertEquals("S1", AppInfo.getConnectSessionId());
		// the expiry counts from now: a past one removes both
		eko.saveConnectSessionId("S2", -60000L);
		assertNull(JAR.getCookie(APP));
		eko.saveConnectSessionId("S3");

		// no id: only the Migration cookie
		eko.saveTransferAccountData("", "PW0");
		assertEquals("S3", value(TOP, "connect_session_id"));
		assertNull(value(APP, "connect_auto_input_pw"));
		assertEquals("1", value(APP, "Migration"));
		assertEquals("", SharedDataManager.loadAutoInputPw(eko));
		assertTrue(Eko.checkMigration("1"));
		// checkMigration answers true for "1" once, and the second call answers false until
		// another save sets the flag again.
		assertFalse(Eko.checkMigration("1"));

		eko.saveTransferAccountData("ID1", "PW1");
		// Saving an account drops the session cookie and the session id.
		assertNull(value(APP, "connect_session_id"));
		assertFalse(ConnectSessionIdManager.getInstance().hasSessionId());
		assertEquals("ID1", value(TOP, "connect_auto_input"));
		assertEquals("PW1", value(APP, "connect_auto_input_pw"));
		assertEquals("ID1", SharedDataManager.loadAutoInputId(eko));
		assertTrue(Eko.checkMigration("1"));
		assertTrue(eko.isFinishedLoginDataSettings());

		// the cookie first, then the stored account
		JAR.setCookie(TOP, "connect_auto_input=C2; domain=service-portal.example; path=/");
		assertTrue(eko.loadEncodedConnectAccount());
		// The cookie's C2 wins over the stored ID1, while the password still comes from the stored
		// account.
		assertEquals("C2", AppInfo.getConnectId());
		assertEquals("PW1", AppInfo.getConnectPw());
		JAR.removeAllCookie();
		AppInfo.setConnectId(null);
		assertTrue(eko.loadEncodedConnectAccount());
		// C2 comes back with no cookie at all, so the earlier load left C2 in the stored account.
		assertEquals("C2", AppInfo.getConnectId());

		JAR.setCookie(TOP, "token=GT1; path=/");
		// The Google auth token is the value of the "token" cookie.
		assertEquals("GT1", eko.getGoogleAuthToken());
	}

	@Test
	public void storedIdsOutliveARestart() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		String mac = ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
		// The expected terminal UUID is the MD5 of "aid:<android id>_imei:_imsi:_maca:<mac>", with
		// the IMEI and IMSI parts empty.
		byte[] md5 = MessageDigest.getInstance("MD5").digest(("aid:a1b2c3d4_imei:_imsi:_maca:" + mac).getBytes());

		ActivityController<Eko> first = Robolectric.buildActivity(Eko.class).setup();
		Eko eko = first.get();
		// %032x writes the digest as 32 lowercase hex digits and pads leading zeros that
		// BigInteger would drop.
		assertEquals(String.format("%032x", new BigInteger(1, md5)), eko.getTermUUID());
		eko.saveMigrationId("M1");
		eko.saveSmartphoneMigrationId("SM1");
		eko.saveTermUUID("U1");
		assertEquals("M1", eko.getMigrationId());
		assertEquals("SM1", eko.getSmartphoneMigrationId());
		first.pause().stop().destroy();

		reset(); // a new process
		Eko again = start(null);
		assertEquals("M1", again.getMigrationId());
		assertEquals("SM1", again.getSmartphoneMigrationId());
		// The UUID saved with saveTermUUID replaces the derived one after a restart.
		assertEquals("U1", again.getTermUUID());
	}

	@Test
	public void infoDialogsMailAndAppDriver() {
		Eko eko = start(null);
		int[] texts = { R.string.utilization_agreement_title, R.string.utilization_agreement_message,
				R.string.personal_information_protection_policy_title, R.string.personal_information_protection_policy_message,
				R.string.specified_commercial_transactions_title, R.string.specified_commercial_transactions_message };
		// Dialog i takes its title from texts[2i] and its message from texts[2i + 1]. Index 1, for
		// example, is the privacy policy pair.
		for (int i = 0; i < 3; i++) {
			eko.openInfomationDialog(i);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(d.isShowing());
			assertEquals(eko.getString(texts[2 * i]), shadowOf(d).getTitle().toString());
			assertEquals(eko.getString(texts[2 * i + 1]), shadowOf(d).getMessage().toString());
		}

		eko.startMail("", "");
		// With both subject and body empty, no mail intent starts, and a body alone is enough for
		// one.
		assertNull(shadowOf(eko).getNextStartedActivity());
		eko.startMail("", "Body");
		Intent mail = shadowOf(eko).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals("", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));

		// With App Driver off, the site id is -1 and the key is "". With it on, URL base 0 gives 1
		// and the real key, and URL base 2 gives 2 and the dev key.
		assertEquals(-1, eko.getAppDriverSiteId());
		assertEquals("", eko.getAppDriverSiteKey());
		ProjectConfig.ENABLE_APP_DRIVER = true;
		assertEquals(1, eko.getAppDriverSiteId());
		assertEquals("SITE_KEY_REAL", eko.getAppDriverSiteKey());
		UrlString.urlBase = 2;
		assertEquals(2, eko.getAppDriverSiteId());
		assertEquals("SITE_KEY_DEV", eko.getAppDriverSiteKey());
	}

	/**
	 * Searches the view tree depth-first and returns the first WebView, or null if there is none.
	 */
	static WebView webViewIn(View v) {
		if (v instanceof WebView) return (WebView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = webViewIn(((ViewGroup) v).getChildAt(i));
				if (w != null) return w;
			}
		}
		return null;
	}

	@Test
	public void popupWebDialog() throws Exception {
		Eko eko = start(null);
		// Unity calls from its own thread, twice before the UI thread runs: one dialog, the last URL
		Thread unity = new Thread(() -> {
			eko.startPopup("https://app.example/rpgk/top.php", "", true);
			eko.startPopup("https://app.example/rpgk/popup.php", "", true);
		});
		unity.start();
		unity.join();
		// Runs the work the Unity thread posted, after which only one dialog exists and it holds
		// the second URL.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		WebView web = webViewIn(dialog.getWindow().getDecorView());
		ShadowWebView page = shadowOf(web);
		assertEquals("https://app.example/rpgk/popup.php", page.getLastLoadedUrl());
		// Status 2 is an open popup showing its page.
		assertEquals(2, eko.getStatusPopup());
		// Loads into the same WebView, so the dialog's page shadow sees the new URL.
		eko.loadPopupUrl("https://app.example/rpgk/popup2.php");
		assertEquals("https://app.example/rpgk/popup2.php", page.getLastLoadedUrl());

		// the page's script calls UnityInterface.pushMessage on its own thread
		Object js = page.getJavascriptInterface("UnityInterface");
		Method push = js.getClass().getMethod("pushMessage", String.class);
		assertTrue(push.isAnnotationPresent(JavascriptInterface.class));
		// The interface object's class need not be public, so the reflective call needs access
		// first.
		push.setAccessible(true);
		Thread script = new Thread(() -> {
			try {
				push.invoke(js, "reward:3");
				push.invoke(js, "reward:4");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		script.start();
		// the script goes on without waiting for Unity to poll
		script.join(10_000);
		// If the thread were still alive after ten seconds, pushMessage would have blocked.
		assertFalse(script.isAlive());
		assertEquals("reward:3", eko.pollWebViewMessage());
		assertEquals("reward:4", eko.pollWebViewMessage());
		// Messages come out in the order they were pushed, and an empty queue gives null.
		assertNull(eko.pollWebViewMessage());

		// a link before the page has finished is a redirect; after it, a tap ends the popup
		WebViewClient client = page.getWebViewClient();
		// The hit test result makes the load look like a tap on a link.
		page.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://app.example/rpgk/shop.php"));
		// Before onPageFinished, false lets the WebView follow the link itself.
		assertFalse(client.shouldOverrideUrlLoading(web, "https://app.example/rpgk/shop.php"));
		client.onPageFinished(web, "https://app.example/rpgk/popup2.php");
		assertTrue(client.shouldOverrideUrlLoading(web, "https://app.example/rpgk/shop.php"));
		assertEquals("https://app.example/rpgk/shop.php", eko.getPopUpUrl());
		// After the page has finished, the link is taken over: its URL is kept for Unity and the
		// status becomes 4.
		assertEquals(4, eko.getStatusPopup());

		eko.closeWebDialog();
		assertFalse(dialog.isShowing());
		// Closing dismisses the dialog, blanks the page and brings the status back to 0.
		assertEquals("about:blank", page.getLastLoadedUrl());
		assertEquals(0, eko.getStatusPopup());

		// a popup whose window went away is closed when Unity next asks
		eko.startPopup("https://app.example/rpgk/popup.php", "", false);
		assertEquals(2, eko.getStatusPopup());
		dialog.dismiss();
		// This dialog was dismissed without closeWebDialog, and reading the status finds it gone
		// and answers 0.
		assertEquals(0, eko.getStatusPopup());
	}

	@Test
	public void launchUriGivesBootParamAndInviteCookie() {
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://service-portal.example/index.php?branchId=General&leafId=FirstView&ikey=K77")));
		assertEquals("branchId=General&leafId=FirstView&ikey=K77", AppInfo.getAppBootParam());
		// The launch URI's ikey value is set as the connect_invite_key cookie for the global home
		// URL.
		assertEquals("K77", value(AppDefine.getUrl(AppDefine.URL_INDEX_HOME_GLOBAL, "1"), "connect_invite_key"));

		start(new Intent(Intent.ACTION_MAIN));
		// A launch without a URI clears the boot parameter to "".
		assertEquals("", AppInfo.getAppBootParam());
	}
}
