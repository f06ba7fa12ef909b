/*
 * Follows the intents the app starts from one screen to the next. The activity Eko starts becomes
 * Appli, and the browser intent Appli starts for a result becomes BrowserActivity. The test stands
 * in for the web page by setting the session cookie and calling the WebViewClient callbacks. It
 * then polls until the footer shows. save draws an activity's whole window at 480 by 800 into a
 * PNG under the project.dir system property.
 */
package jp.co.bririnix.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import jp.co.bririnix.StubServers;
import jp.co.bririnix.android.connect.BrowserActivity;
import jp.co.bririnix.android.connect.R;
import jp.co.bririnix.eko_main.AppInfo;
import jp.co.bririnix.eko_main.Appli;
import jp.co.bririnix.eko_main.Eko;

/**
 * The start example: does Unity's part. Brings up GlobalApplication and Eko through their real
 * lifecycle, prints what Eko read at start, saves the screen as target/start-eko.png, then opens
 * the connect web screen as Unity does (Eko.startActivityAppli) and saves it as
 * target/start-browser.png once its footer has come from the server.
 * Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServers.get();
		// ACTION_MAIN as a launcher would send; setup runs create, start and resume before
		// anything is printed.
		Eko eko = Robolectric.buildActivity(Eko.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		System.out.println("application      : " + eko.getApplication().getClass().getName());
		System.out.println("connect app id   : " + AppInfo.getConnectAppId());
		System.out.println("app version      : " + AppInfo.getAppVersion());
		System.out.println("terminal UUID    : " + AppInfo.getTermUUID());
		System.out.println("start mode       : " + AppInfo.getAppStartMode());
		System.out.println("boot parameter   : \"" + AppInfo.getAppBootParam() + "\"");
		save(eko, "target/start-eko.png");

		eko.startActivityAppli();
		// Appli is built from the intent Eko started, so it gets whatever extras Eko put in.
		Appli appli = Robolectric.buildActivity(Appli.class, shadowOf(eko).getNextStartedActivity()).setup().get();
		// Appli starts the browser for a result as soon as it comes up, so that intent is already
		// queued here.
		Intent toBrowser = shadowOf(appli).getNextStartedActivityForResult().intent;
		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, toBrowser).setup().get();
		WebView webView = (WebView) browser.findViewById(R.id.webview);
		String url = shadowOf(webView).getLastLoadedUrl();
		System.out.println("web screen       : " + url);

		// the page's part: the connect top logs in and finishes loading
		CookieManager.getInstance().setCookie(url, "connect_session_id=start-session; path=/");
		// The callbacks are called directly because the Robolectric WebView loads nothing, so no
		// page ever reports its progress.
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onPageStarted(webView, url, null);
		client.onPageFinished(webView, url);
		View footer = browser.findViewById(R.id.layout_iconlink_base);
		// Up to 200 times 50 ms, about ten seconds, idling the main looper so posted work can show
		// the footer; a timeout is printed rather than failing the test.
		for (int i = 0; i < 200 && footer.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("footer shown     : " + (footer.getVisibility() == View.VISIBLE));
		save(browser, "target/start-browser.png");
	}

	private static void save(Activity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The decor view has no real window to size it, so it is measured and laid out at exactly
		// 480 by 800 before drawing.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// If project.dir is unset, the parent is null and the path resolves against the working
		// directory.
		File file = new File(System.getProperty("project.dir"), path);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved     : " + file);
	}
}
