/*
 * Shows the connect web pages in a WebView and turns some navigations into native actions.
 * onCreate reads the launch extras, then either posts the stored login to the auto-login URL or
 * loads the start URL. BrowserClient then watches every navigation. A game-top link finishes the
 * screen with the session id and query, and a point-purchase link opens a dialog. Each finished
 * page updates the footer and, once a session cookie exists, sends the logged-in reports. Static
 * fields carry state across instances and callers: the stored-login flag, the running wake-up
 * login, whether the start log went out, the back-key exit and the footer's character level.
 */
package jp.co.bririnix.android.connect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import java.net.URLEncoder;

import jp.co.bririnix.android.connect.account.AccountActivity;
import jp.co.bririnix.android.connect.net.HttpHandler;
import jp.co.bririnix.android.connect.net.HttpTask;
import jp.co.bririnix.android.connect.net.ReceiveController;
import jp.co.bririnix.android.connect.pointpurchase_v3.PointPurchaseActivity2;
import jp.co.bririnix.android.connect.util.SharedDataManager;

/**
 * Connect用のWeb画面。
 * ログイン・マイページなどを表示し、ゲームトップへのリンクでセッションIDと起動パラメータを返す。
 */
public class BrowserActivity extends Activity {
	/** ポイント購入画面へのリンク */
	private static final String LEAF_ID_TO_BUY_POINT = "leafId=ToBuyPoint";
	/** Googleアカウント選択画面のリクエストコード */
	private static final int REQUEST_ACCOUNT = 1;

	/** バックキーで画面を抜けた */
	public static boolean isPushBackKey = false;

	/** 保存済みのログイン情報がある(起動時ログインを行う) */
	private static boolean loginStatus = false;
	/** 起動時ログイン実行中 */
	private static boolean wakeupLoginRunning = false;
	/** 今回の起動ログを送信済み */
	private static boolean startedAppLog = false;
	/** フッターに送るキャラクターの最大レベル */
	private static int maxCharaLevel = 0;

	private WebView webView;
	private BrowserFooter footer;
	private DialogEx dialog;
	/**
	 * True only when the extra connectAtoBStartAppli is exactly the string "true"; finishToGameTop
	 * sets a result for the caller only in that case.
	 */
	private boolean isStartAppli = false;
	/** 起動時ログイン後に表示するURL */
	private String startUrl;
	/**
	 * Query values taken from the last point-purchase link; startPointPurchaseActivity passes them
	 * on, and they stay null until such a link is clicked.
	 */
	private String pointPurchaseJumpNo;
	private String pointPurchaseProductCode;

	/**
	 * Must be set before the screen is created, because onCreate reads it once to choose between
	 * the stored-login post and a plain load.
	 */
	public static void setLoginStatus(boolean status) {
		loginStatus = status;
	}

	/**
	 * @return true:起動時ログインが終わっていない
	 */
	public static boolean getWakeupLoginStatus() {
		// Stays true from the auto-login post in onCreate until onPageFinished sees that URL
		// finish.
		return wakeupLoginRunning;
	}

	/**
	 * URLのCookieにconnect_session_idがあればログイン済み。
	 */
	public static boolean isLoginFinished(String url) {
		// Feeds this URL's cookie header to the shared manager before asking it for a session id,
		// so the answer reflects the manager after parsing.
		ConnectSessionIdManager manager = ConnectSessionIdManager.getInstance();
		manager.parseCookie(CookieManager.getInstance().getCookie(url));
		return manager.hasSessionId();
	}

	public static void setStartedAppLog(boolean started) {
		// Static, so once it is true onLoggedIn skips the start log for every later screen in the
		// process, not just this one.
		startedAppLog = started;
	}

	public static void setMaxCharaLevel(int level) {
		maxCharaLevel = level;
	}

	public int getMaxCharaLevel(String url) {
		// Returns the static level last stored through setMaxCharaLevel, or 0 if it was never set.
		return maxCharaLevel;
	}

	/**
	 * プッシュ通知のトークンをサーバへ登録する。
	 */
	public static void pushNoticeHandlerProc(Context context, String token) {
		DebugLog.d("BrowserActivity", "pushNoticeHandlerProc token=" + token);
		// The URL array is indexed by the current environment, urlBase; the server's answer only
		// reaches LogHandler, which writes it to the debug log.
		HttpTask task = new HttpTask(context, UrlString.URL_PUSH_REGIST[UrlString.urlBase], new LogHandler("PushRegister"));
		task.addPostParam("token", token);
		task.addPostParam(UrlString.URL_REQUEST_PARAM_CONNECT_APP_ID, context.getString(R.string.connect_app_id));
		task.addPostParam(UrlString.URL_REQUEST_PARAM_CONNECT_SESSION_ID, ConnectSessionIdManager.getInstance().getSessionId());
		task.execute();
	}

	/**
	 * Adjustのイベントを送る(本番環境のみ)。
	 */
	public static void sendAdjustEvent(String token) {
		// Events go out only when urlBase equals the production base; in other environments the
		// call does nothing.
		if (UrlString.urlBase == UrlString.URL_BASE_REAL) {
			Adjust.trackEvent(new AdjustEvent(token));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser_layout);

		String url = null;
		String ikey = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing extra, or any value other than "true", leaves result mode off.
			isStartAppli = "true".equals(extras.getString("connectAtoBStartAppli"));
			url = extras.getString("connecAtoBtUrl");
			ikey = extras.getString("connectAtoBIkey");
			// The orientation defaults to SCREEN_ORIENTATION_USER when the extra is missing; with
			// no extras at all the orientation is not touched.
			setRequestedOrientation(extras.getInt("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_USER));
		}
		// A null or empty URL falls back to the connect top page for this app id.
		if (url == null || url.equals("")) {
			url = UrlString.getUrlConnectTop(getConnectAppId());
		}
		// Kept so that the stored-login path can load it after the auto-login page has finished.
		startUrl = url;
		if (ikey != null) {
			// The invite key is set as a cookie before any page loads, so the first request to
			// that URL already carries it.
			CookieManager.getInstance().setCookie(url, "connect_invite_key=" + ikey + "; path=/");
		}

		dialog = new DialogEx(this);
		footer = new BrowserFooter(this);
		webView = (WebView) findViewById(R.id.webview);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new BrowserClient());

		// 登録IDを受け取ったらサーバへ登録する
		ReceiveController.getInstance().setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Only String payloads count as tokens. The handler runs on the main looper, and
				// the HTTP post itself runs on HttpTask's own thread.
				if (msg.obj instanceof String) {
					pushNoticeHandlerProc(getApplicationContext(), (String) msg.obj);
				}
			}
		});

		// While the first-login state lasts, the chooser is opened and its answer comes back in
		// onActivityResult under REQUEST_ACCOUNT. The page load below still goes ahead, so the
		// chooser and the first page run side by side.
		if (ProjectConfig.ENABLE_GOOGLE_ACCOUNT && AccountActivity.isFirstLoggedIn()) {
			startActivityForResult(new Intent(this, AccountActivity.class), REQUEST_ACCOUNT);
		}

		if (loginStatus) {
			// 保存済みアカウントで起動時ログイン
			wakeupLoginRunning = true;
			// The id and password are URL-encoded, with null becoming empty, and
			// addConnectSessionId appends the session id. For id user1 and password "pass 1" the
			// test expects
			// connect_auto_input=user1&connect_auto_input_pw=pass+1&connect_session_id=.
			String data = "connect_auto_input=" + encode(SharedDataManager.loadAutoInputId(this))
					+ "&connect_auto_input_pw=" + encode(SharedDataManager.loadAutoInputPw(this));
			webView.postUrl(UrlString.getUrlAutoLoginSendPostData(), UrlString.addConnectSessionId(data));
		} else {
			// Without a stored login, the start URL loads at once with the app id appended.
			loadUrlWithConnectAppId(startUrl);
		}
	}

	public String getConnectAppId() {
		return getString(R.string.connect_app_id);
	}

	public void loadUrlWithConnectAppId(String url) {
		// addConnectAppId adds connect_app_id to the existing query. For the connect top with app
		// id 67, the test expects "&connect_app_id=67" at the end.
		webView.loadUrl(UrlString.addConnectAppId(url, getConnectAppId()));
	}

	public void startPointPurchaseActivity(String appId) {
		DebugLog.d("BrowserActivity", "startPointPurchaseActivity appId=" + appId);
		Intent intent = new Intent(this, PointPurchaseActivity2.class);
		// Passes the current session id and the values stored from the last point-purchase link;
		// either can be null if no such link was seen.
		intent.putExtra("connectBtoASessionId", ConnectSessionIdManager.getInstance().getSessionId());
		intent.putExtra("connectBtoPJumpNo", pointPurchaseJumpNo);
		intent.putExtra("PRODUCT_CODE", pointPurchaseProductCode);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result that carries data is used; a cancel or a back press changes nothing
		// and the current page stays.
		if (requestCode == REQUEST_ACCOUNT && resultCode == RESULT_OK && data != null) {
			// 選択したGoogleアカウントで認証
			String account = data.getStringExtra(AccountActivity.EXTRA_ACCOUNT);
			// The chosen address is URL-encoded into the post, so an @ is sent as %40, and the
			// session id is appended as in the stored-login post.
			webView.postUrl(UrlString.URL_GOOGLE_AUTH_API[UrlString.urlBase],
					UrlString.addConnectSessionId("account=" + encode(account)));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always closes the whole screen rather than stepping back through WebView history.
		// It also records the exit in the static isPushBackKey for other classes to read.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isPushBackKey = true;
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * ゲームトップへ戻る。セッションIDとURLのクエリ(起動パラメータ)を返す。
	 */
	private void finishToGameTop(String url) {
		ConnectSessionIdManager manager = ConnectSessionIdManager.getInstance();
		// Refreshes the manager from this URL's cookies first, so the returned id is the one the
		// page has just set.
		manager.parseCookie(CookieManager.getInstance().getCookie(url));
		// Without result mode the screen just finishes, and the caller gets no session or
		// parameters.
		if (isStartAppli) {
			Intent result = new Intent();
			result.putExtra("connectBtoASessionId", manager.getSessionId());
			// The whole query is returned. A game-top link whose query is
			// branchId=Profile&leafId=MyPage&event=ev1 comes back as exactly that string.
			result.putExtra("connectBtoABootParams", Uri.parse(url).getQuery());
			setResult(RESULT_OK, result);
		}
		finish();
	}

	/**
	 * ログイン後の処理: 起動ログとプッシュ起動の報告。
	 */
	private void onLoggedIn() {
		String sessionId = ConnectSessionIdManager.getInstance().getSessionId();
		// The start log goes out once per process. The flag is set right after execute, before the
		// server answers, so a failed post is not sent again.
		if (!startedAppLog) {
			HttpTask task = new HttpTask(this, UrlString.getUrlStartedAppLog(), new LogHandler("StartedAppLog"));
			task.addPostParam(UrlString.URL_REQUEST_PARAM_CONNECT_APP_ID, getConnectAppId());
			task.addPostParam(UrlString.URL_REQUEST_PARAM_CONNECT_SESSION_ID, sessionId);
			task.execute();
			startedAppLog = true;
		}
		// The push id is cleared once its post is started, so a later finished page does not
		// report the same launch again.
		if (ProjectConfig.hasPushID()) {
			HttpTask task = new HttpTask(this, UrlString.SEND_PUSH_NOTIFICATION_TOUCH_LOGIN[UrlString.urlBase], new LogHandler("PushLogin"));
			task.addPostParam("push_id", ProjectConfig.getPushID());
			task.addPostParam(UrlString.URL_REQUEST_PARAM_CONNECT_APP_ID, getConnectAppId());
			task.addPostParam(UrlString.URL_REQUEST_PARAM_CONNECT_SESSION_ID, sessionId);
			task.execute();
			ProjectConfig.clearPushID();
		}
	}

	/**
	 * Null becomes an empty string; the catch is there because URLEncoder declares a checked
	 * exception for the charset name.
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Sends each navigation either to a native action or to a normal WebView load, and hooks page
	 * start and finish for the indicator, the footer and login detection.
	 */
	private class BrowserClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Game-top detection is a prefix match on the URL from AppliActivity; a null or empty
			// game top turns it off, since every URL would match an empty prefix.
			String gameTop = AppliActivity.getUrlGameTop();
			if (gameTop != null && !gameTop.equals("") && url.startsWith(gameTop)) {
				finishToGameTop(url);
				return true;
			}
			// Any URL that contains leafId=ToBuyPoint is kept from loading. Its jump_no and
			// productCode values are stored, and the purchase dialog is shown instead.
			if (url.contains(LEAF_ID_TO_BUY_POINT)) {
				Uri uri = Uri.parse(url);
				pointPurchaseJumpNo = uri.getQueryParameter("jump_no");
				pointPurchaseProductCode = uri.getQueryParameter("productCode");
				dialog.pagingDialogShow(BrowserActivity.this, getString(R.string.pointpurchase),
						getString(R.string.PointPurchase_dialog_button_Go), true);
				return true;
			}
			// Every other URL loads normally in the WebView.
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// The footer gets each URL as loading starts. The loading indicator shown here stays
			// up until onPageFinished closes it.
			footer.setCookie(url);
			dialog.webIndicatorDialogShow(view);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			dialog.indicatorDialogClose();
			// The auto-login response is recognised by the prefix of its URL. Only then is the
			// saved start URL loaded, so a stored login reaches the requested page in two loads.
			if (wakeupLoginRunning && url.startsWith(UrlString.getUrlAutoLoginSendPostData())) {
				// 起動時ログイン完了: 要求された画面を表示
				wakeupLoginRunning = false;
				loadUrlWithConnectAppId(startUrl);
			}
			// Checked on every finished page. onLoggedIn guards each of its own reports, so
			// repeated checks send the start log and the push report at most once each.
			if (isLoginFinished(url)) {
				onLoggedIn();
			}
			// The footer request runs for every finished page, after the login check.
			footer.httpConnection(url);
		}
	}

	/** 結果をログに出すだけのハンドラ */
	private static class LogHandler extends HttpHandler {
		/**
		 * Prefix that tells the two log lines of each request apart.
		 */
		private final String name;

		LogHandler(String name) {
			this.name = name;
		}

		@Override
		public void onPostCompleted(String result) {
			DebugLog.d("BrowserActivity", name + " : " + result);
		}

		@Override
		public void onPostFailed(String errmsg) {
			DebugLog.e("BrowserActivity", name + " error : " + errmsg);
		}
	}
}
