/*
 * Shows a web page in a square, untitled dialog that is 90% of the shorter screen side, framed by
 * drawable images with a close button in the footer, and reports its progress as a polled integer
 * status. The constructor builds the WebView and its frame once. startPopup builds the Dialog on
 * the UI thread and shows it with a URL. Callers then poll getStatusPopup, read getPopUpUrl after
 * a tapped link sets status 4, and drain page messages with pollWebViewMessage. mPopUpStatus,
 * m_popupUrl, m_linkUrl and mInitialLoad are shared between the caller and UI-thread callbacks,
 * and view work is posted with runOnUiThread.
 */
package jp.co.bririnix.android.connect;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.concurrent.LinkedBlockingQueue;

public class CustomWebDialog2 {
	// Layout
	private FrameLayout webDialogInnerLayout;

	/**
	 * Used both for the inner layout width here and for the dialog window size in startPopup, so
	 * the two stay equal; on a 1080 px wide portrait screen each is (int)(1080 * 0.9) = 972 px.
	 */
	private final float POPUP_SIZE_RATIO = 0.9f; // ratio of the popup window to
													// whole screen
	private final int POPUP_STATE_NULL = 0;
	/**
	 * Status values returned by getStatusPopup: 0 after close, 1 once the views are built, 2 while
	 * the dialog is shown, and 4 after a link tap was intercepted.
	 */
	private final int POPUP_STATE_START = 1;
	private final int POPUP_STATE_VIEW = 2;
	private final int POPUP_STATE_END_WITH_START_WEBVIEW = 4;

	/**
	 * Ordinals serve as view IDs so the focus handler can find children with findViewById: BUTTON
	 * is 0, FOOTER is 1 and WEBVIEW is 2.
	 */
	private enum viewID {
		BUTTON, FOOTER, WEBVIEW
	}

	private final float BUTTON_SIZE_RATIO = 0.75f; // ratio of Close Button
													// Image to Footer Image
													// size

	private Activity mActivity = null;

	private WebView mWebView;
	private ProgressBar mProgress;
	private Dialog mWebDialog;

	/**
	 * URL shown by startPopup and loadPopupUrl; the posted runnables read it when they run, not
	 * when they are posted, and closeWebDialog resets it to an empty string.
	 */
	private String m_popupUrl = null;
	/** 連携サイト URL **/
	private String m_linkUrl = null;

	// Customize the popup size
	private int mLeftMargin, mTopMargin, mRightMargin, mBottomMargin;
	/**
	 * Written from UI-thread callbacks and read by getStatusPopup; moves from 1 to 2 on show, from
	 * 2 to 4 on an intercepted tap, and to 0 on close.
	 */
	private int mPopUpStatus = POPUP_STATE_NULL;
	/**
	 * Set when a page finishes loading and cleared on close, so navigations before the first page
	 * finishes are never intercepted.
	 */
	private boolean mInitialLoad = false;
	/**
	 * Guards the one-time sizing in the inner layout's focus handler.
	 */
	private boolean finishedViewResize = false;
	/**
	 * When false, tapped links navigate inside the WebView instead of setting status 4.
	 */
	private boolean mHitClose = true;
	private JSInterface mJSInterface;

	public CustomWebDialog2(Activity i_activity) {
		mActivity = i_activity;
		createWebView();
	}

	public CustomWebDialog2(Activity i_activity, boolean hitClose) {
		mActivity = i_activity;
		mHitClose = hitClose;
		createWebView();
	}

	/**
	 * Builds the frame, WebView, progress bar and buttons, and sizes the frame from the display;
	 * the Dialog itself is made later in startPopup, which sets this layout as its content.
	 */
	private void createWebView() {
		webDialogInnerLayout = new FrameLayout(mActivity) {
			// Real sizes are only known after layout, so the first focus change, gained or lost,
			// rescales the close button to the footer and sets the WebView margins from the footer
			// width; finishedViewResize keeps this from running again.
			@Override
			public void onWindowFocusChanged(boolean hasWindowFocus) {
				super.onWindowFocusChanged(hasWindowFocus);

				if (!finishedViewResize) {

					ImageView footer = (ImageView) findViewById(viewID.FOOTER
							.ordinal());
					int footer_height = footer.getHeight();
					int footer_width = footer.getWidth();
					// With a 720 px wide footer the WebView margin is (int)(720 * 0.0125) = 9, and
					// bottom starts at (int)(720 * 0.015) = 10.
					int webview_margin_width = (int) (footer_width * 0.0125f);
					int bottom = (int) (footer_width * 0.015f);

					Button button = (Button) findViewById(viewID.BUTTON
							.ordinal());
					int button_height = button.getHeight();
					// Scale maps the button's wrap-content height onto 75% of the footer height; a
					// 104 px footer and a 48 px button give scale 78 / 48 = 1.625, width (int)(48
					// * 3 * 1.625) = 234 and height 78.
					float scale = footer_height * BUTTON_SIZE_RATIO
							/ button_height;
					// width is three times the original button height
					int button_width = (int) (button_height * 3 * scale);
					button_height = (int) (button_height * scale);
					FrameLayout.LayoutParams button_param = (FrameLayout.LayoutParams) button
							.getLayoutParams();
					// Centres the button in the footer space above the initial offset: 10 + (104 -
					// 10 - 78) / 2 = 18.
					bottom = bottom
							+ (footer_height - bottom - button_height) / 2;
					// opetion over will not display
					if (bottom < 0) {
						bottom = 0;
					}
					button_param.bottomMargin = bottom;
					button_param.height = button_height;
					button_param.width = button_width;
					button.setLayoutParams(button_param);

					WebView webview = (WebView) findViewById(viewID.WEBVIEW
							.ordinal());
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webview
							.getLayoutParams();
					params.leftMargin = webview_margin_width;
					params.topMargin = webview_margin_width;
					params.rightMargin = webview_margin_width;
					params.bottomMargin = webview_margin_width;
					webview.setLayoutParams(params);
					finishedViewResize = true;
				}
			}
		};

		// Frame images; a FrameLayout draws later children above earlier ones, so the add order
		// further down puts these over the WebView and the buttons over the footer.
		ImageView popup_main = new ImageView(mActivity);
		popup_main.setBackgroundResource(R.drawable.popup_main);

		ImageView footer = new ImageView(mActivity);
		footer.setId(viewID.FOOTER.ordinal());
		footer.setBackgroundResource(R.drawable.popup_footer);

		// WebView Initialization
		mWebView = new WebView(mActivity);
		mWebView.setBackgroundColor(Color.argb(255, 28, 16, 8));
		WebSettings settings = mWebView.getSettings();
		settings.setSupportZoom(false);
		// JavaScript must be on for page scripts to reach the UnityInterface object registered
		// below.
		settings.setJavaScriptEnabled(true);
		settings.setPluginState(PluginState.ON);
		mWebView.setVerticalScrollbarOverlay(true);

		mJSInterface = new JSInterface();
		// Page script calls UnityInterface.pushMessage, and each message lands in the queue that
		// pollWebViewMessage reads.
		mWebView.addJavascriptInterface(mJSInterface, "UnityInterface");

		mWebView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// type stays 0 when there is no hit result, and WebView also uses 0 for an unknown
				// hit, so only a navigation that follows a hit on a page element counts as a tap.
				int type = 0;
				HitTestResult hr = view.getHitTestResult();
				if (hr != null) {
					type = hr.getType();
				}

				// Returning true stops the WebView from loading the URL; the URL is kept for
				// getPopUpUrl, and the dialog itself is not dismissed here.
				if (mHitClose == true && mInitialLoad == true && type > 0) {
					// 連携サイトのリンクをタップ時にwebviewの画面を閉じる処理
					m_linkUrl = url;
					mPopUpStatus = POPUP_STATE_END_WITH_START_WEBVIEW;
					DebugLog.d("WebPopup", "mPopUpStatus="
							+ "POPUP_STATE_END_WITH_START_WEBVIEW");
					return true;
				}

				// Every other navigation loads inside the WebView as usual.
				return false;

			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Arms link interception for all later navigations, including those from pages
				// loaded after the first.
				mInitialLoad = true;
			}
		});
		mWebView.setId(viewID.WEBVIEW.ordinal());

		mProgress = new ProgressBar(mActivity, null,
				android.R.attr.progressBarStyleHorizontal);
		mProgress.setMax(100);
		mProgress.setVisibility(View.GONE);

		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// Shown while loading and hidden at 100; its layout below makes it a 5 px strip
				// across the top of the content.
				if (progress < 100) {
					mProgress.setVisibility(View.VISIBLE);
					mProgress.setProgress(progress);

				} else {
					mProgress.setVisibility(View.GONE);
				}
			}
		});

		// Close Button
		Button btnClose = new Button(mActivity);
		btnClose.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				closeWebDialog();
			}
		});
		btnClose.setBackgroundResource(R.drawable.popup_button_close);
		btnClose.setId(viewID.BUTTON.ordinal());

		// Transparent button over the whole footer, added before the close button so it lies
		// beneath it; it takes footer taps outside the close button so they don't reach the views
		// underneath, and it only logs.
		Button btndummy = new Button(mActivity);
		btndummy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DebugLog.d("WebPopup", "dummy Button Clicked.");
			}
		});
		btndummy.setBackgroundResource(0);

		// Progress Bar
		FrameLayout.LayoutParams pb_layout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				5, Gravity.CENTER_HORIZONTAL);
		// These margins are raw pixels and are not scaled for screen density.
		pb_layout.leftMargin = 13;
		pb_layout.rightMargin = 13;
		pb_layout.topMargin = 11;

		// POPUPのサイズ調整
		FrameLayout.LayoutParams webview_layout = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER_HORIZONTAL);
		// Initial margins only; the focus handler replaces all four with 1.25% of the footer
		// width.
		webview_layout.bottomMargin = 5;
		webview_layout.leftMargin = 10;
		webview_layout.rightMargin = 10;
		webview_layout.topMargin = 11;

		Display display = ((WindowManager) mActivity
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Display width and height follow the current orientation, so min is the shorter side and
		// the frame becomes a square of 90% of it.
		int min = Math.min(display.getWidth(), display.getHeight());

		int layoutWidth = (int) (min * POPUP_SIZE_RATIO);
		int layoutHeight = layoutWidth;

		// Splits the square into an 85.5% body and a 14.5% footer, rounded half up; for 720 that
		// is (int)(615.6 + 0.5) = 616 and (int)(104.4 + 0.5) = 104, which sum to 720.
		int bgHeight = (int) ((layoutHeight * 0.855f) + 0.5f);
		int footerHeight = (int) ((layoutHeight * 0.145f) + 0.5f);

		// Add order sets the drawing order from bottom to top: WebView, progress bar, body image,
		// footer image, dummy button, then the close button.
		webDialogInnerLayout.addView(mWebView, webview_layout);
		webDialogInnerLayout.addView(mProgress, pb_layout);

		webDialogInnerLayout.addView(popup_main,
				new FrameLayout.LayoutParams(layoutWidth, bgHeight,
						Gravity.LEFT | Gravity.TOP));
		webDialogInnerLayout.addView(footer,
				new FrameLayout.LayoutParams(layoutWidth, footerHeight,
						Gravity.LEFT | Gravity.BOTTOM));

		webDialogInnerLayout.addView(btndummy, new FrameLayout.LayoutParams(
				layoutWidth, footerHeight, Gravity.LEFT | Gravity.BOTTOM));
		webDialogInnerLayout.addView(
				btnClose,
				new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));

		// Status stays 1 until startPopup shows the dialog.
		mPopUpStatus = POPUP_STATE_START;
		DebugLog.d("WebPopup", "mPopUpStatus=" + "POPUP_STATE_START");
	}

	/***
	 * WEBVIEWに表示するURLの登録 PopUp用URLの登録
	 */
	public void loadPopupUrl(final String i_URL) {
		// mWebView is null after destroy, and a call then only logs an error.
		if (mWebView == null) {

			DebugLog.e("WebPopup_loadPopupUrl", "mWebView has not been initialized.");
			return;
		}

		m_popupUrl = i_URL;
		// The runnable reads m_popupUrl when it runs, so an assignment made before then decides
		// which URL loads.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DebugLog.d("WebPopup_loadPopupUrl", "m_popupUrl = " + m_popupUrl);
				mWebView.loadUrl(m_popupUrl);
			}
		});
	}

	/**
	 * ダイアログ表示とURLの設定をする
	 */
	public void startPopup(final String i_URL, String animatetype) {
		// The dialog is built lazily on the UI thread. Both runnables go through runOnUiThread in
		// order, so creation runs before the show below, and a build posted again by an earlier
		// call finds the dialog built and leaves it.
		if (mWebDialog == null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (mWebDialog != null) {
						return;
					}
					mWebDialog = new Dialog(mActivity, R.style.nolineDialog) {
						// The back key is consumed and only logged, so it never dismisses the
						// popup; other keys keep their default handling.
						public boolean onKeyDown(int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								DebugLog.d("CustomWebDialog",
										"invalid KEYCODE_BACK");
								return true;
							} else {
								return super.onKeyDown(keyCode, event);
							}
						}
					};
					// Android requires requestWindowFeature to come before setContentView.
					mWebDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					mWebDialog.setContentView(webDialogInnerLayout);
					Display display = ((WindowManager) mActivity
							.getSystemService(Context.WINDOW_SERVICE))
							.getDefaultDisplay();
					int min = Math.min(display.getWidth(),
							display.getHeight());
					WindowManager.LayoutParams lp = mWebDialog.getWindow()
							.getAttributes();
					// The window gets the same square as the inner layout, for example 972 x 972
					// on a 1080 px wide portrait screen.
					lp.width = (int) (min * POPUP_SIZE_RATIO);
					lp.height = lp.width;
					mWebDialog.getWindow().setAttributes(lp);
				}
			});
		}

		m_popupUrl = i_URL;

		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Reached when the build runnable produced no dialog; it logs and leaves the
				// status unchanged.
				if (mWebDialog == null) {
					DebugLog.e("WebPopup_startPopup", "mWebDialog initialize failed.");
					return;
				}
				// Dismissing first means a repeat call hides the dialog and shows it again.
				mWebDialog.dismiss();
				mWebDialog.show();

				DebugLog.d("WebPopup_startPopup", "m_popupUrl = " + m_popupUrl);
				mWebView.loadUrl(m_popupUrl);
				// Status becomes 2 only after the dialog is shown, and getStatusPopup needs that
				// before it will close the dialog on its own.
				mPopUpStatus = POPUP_STATE_VIEW;
				DebugLog.d("WebPopup", "mPopUpStatus=" + "POPUP_STATE_VIEW");
			}
		});

	}

	/**
	 * WEBVIEWの状態を更新する
	 */
	public int getStatusPopup() {
		// forceLoad is false, so this never reloads; it only requests focus for the WebView when
		// the WebView isn't VISIBLE.
		updateWebView(m_popupUrl, false, true, mLeftMargin, mTopMargin,
				mRightMargin, mBottomMargin);

		// isShown is false when the WebView or any ancestor is not visible or it is detached, so a
		// dialog hidden by other means while in status 2 is closed and reported as 0.
		if (!mWebView.isShown() && mPopUpStatus == POPUP_STATE_VIEW) {
			closeWebDialog();
		}

		return mPopUpStatus;
	}

	/**
	 * Does nothing before startPopup has built the dialog; m_linkUrl is not cleared, so
	 * getPopUpUrl still returns the last tapped link after close.
	 */
	public void closeWebDialog() {
		if (mWebDialog == null) {
			DebugLog.d("WebPopup_closeWebDialog", "mWebDialog=null");
			return;
		}
		mWebDialog.dismiss();
		mPopUpStatus = POPUP_STATE_NULL;
		mInitialLoad = false;
		m_popupUrl = "";
		DebugLog.d("WebPopup", "mPopUpStatus=" + "POPUP_STATE_END");

	}

	public void destroy() {
		// Stops loading and detaches both clients before destroying; mWebView is then null.
		if (mWebView != null) {
			mWebView.stopLoading();
			mWebView.setWebChromeClient(null);
			mWebView.setWebViewClient(null);
			mActivity.unregisterForContextMenu(mWebView);
			mWebView.destroy();
			mWebView = null;
		}

	}

	/**
	 * Null until a link tap is intercepted, and afterwards the latest intercepted URL.
	 */
	public String getPopUpUrl() {
		return m_linkUrl;
	}

	/**
	 * Loads lastRequestedUrl only when it is non-null and forceLoad is true; when visibility is
	 * true and the WebView isn't VISIBLE, it requests focus but never changes visibility itself.
	 */
	public void updateWebView(final String lastRequestedUrl,
			final boolean forceLoad, final boolean visibility,
			final int leftMargin, final int topMargin, final int rightMargin,
			final int bottomMargin) {

		if (lastRequestedUrl != null && forceLoad == true) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					DebugLog.d("WebPopup", "updateWebView():lastRequestedUrl = "
							+ lastRequestedUrl);

					mWebView.loadUrl(lastRequestedUrl);

				}
			});

		}

		if (visibility != (mWebView.getVisibility() == View.VISIBLE)) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (visibility == true) {

						mWebView.requestFocus();

					}
				}
			});

		}

	}

	/**
	 * Returns the oldest message the page has pushed and not yet polled, or null when none is
	 * waiting.
	 */
	public String pollWebViewMessage() {
		// The queue is thread-safe, so this can run on the caller's thread while pushMessage runs
		// on the bridge thread.
		String msg = mJSInterface.mMessageQueue.poll();
		DebugLog.d("WebPopup", "pollWebViewMessage: msg = " + msg);
		return msg;
	}

	private class JSInterface {

		/**
		 * Holds the messages until pollWebViewMessage takes them, so put never blocks the
		 * JavaScript bridge thread.
		 */
		public LinkedBlockingQueue<String> mMessageQueue = new LinkedBlockingQueue<String>();

		@JavascriptInterface
		public void pushMessage(String message) {
			DebugLog.d("JSInterface", message);
			try {
				// If the thread is interrupted while queueing, the message is logged and dropped.
				mMessageQueue.put(message);
			} catch (InterruptedException e) {
				DebugLog.d("JSInterface", "Queueing error - " + e.getMessage());
			}
		}
	}

}
