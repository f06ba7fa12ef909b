/*
 * Shows a web page inside a fixed-size framed popup dialog and reports what happens in it through
 * polled state rather than callbacks. The constructor builds the view tree once, startPopup wraps
 * it in a Dialog and loads the URL, and closeWebDialog blanks the page and dismisses the dialog.
 * The caller polls getStatusPopup for the state codes, reads getPopUpUrl when a tapped link ended
 * the popup, and drains pollWebViewMessage for strings pushed by page script through JSInterface.
 * View work is posted with runOnUiThread, so the public methods can be called from another thread,
 * but their effects arrive later.
 */
package jp.co.bririnix.android.connect;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.concurrent.LinkedBlockingQueue;

public class CustomWebDialog {

	/**
	 * Fraction of the display's shorter side used both for the layout's image sizes and for the
	 * dialog window's width and height.
	 */
	private final float POPUP_SIZE_RATIO = 0.95f;
	
	/**
	 * State codes returned by getStatusPopup: START after construction, VIEW once the dialog is
	 * shown, END_WITH_START_WEBVIEW after a tapped link was caught, and NULL after a close.
	 */
	private final int POPUP_STATE_NULL = 0;
	private final int POPUP_STATE_START = 1;
	private final int POPUP_STATE_VIEW = 2;
	private final int POPUP_STATE_END_WITH_START_WEBVIEW = 4;
	
	private FrameLayout webDialogInnerLayout = null;
	private Activity mActivity = null;
	private WebView mWebView = null;
	private ProgressBar mProgress = null;
	private String m_popupUrl = null;
	private String m_linkUrl = null;
	private Dialog mWebDialog = null;
	private int mPopUpStatus = POPUP_STATE_NULL;
	private int mTopMargin;
	private int mBottomMargin;
	private int mRightMargin;
	private int mLeftMargin;
	private JSInterface mJSInterface = null;
	/**
	 * True only after onPageFinished for the current load; every fresh load or close resets it, so
	 * navigations during the first page load are never treated as link taps.
	 */
	private boolean mInitialLoad = false;

	/**
	 * Ordinals 0, 1 and 2 serve as view ids so onWindowFocusChanged can find the children again
	 * with findViewById.
	 */
	private enum viewID{
		BUTTON,
		FOOTER,
		WEBVIEW
	}
	/**
	 * Guards the one-time sizing in onWindowFocusChanged, so later focus changes leave the layout
	 * alone.
	 */
	private boolean finishedViewResize = false;
	private final float BUTTON_SIZE_RATIO = 0.75f;
	
	/**
	 * When false, link taps navigate inside the web view instead of ending the popup; startPopup
	 * overwrites it on every call.
	 */
	private boolean mHitClose = true;

	public CustomWebDialog(Activity activity) {
		mActivity = activity;
		createWebView();
	}
	
	public CustomWebDialog(Activity activity, boolean hitClose) {
		mActivity = activity;
		mHitClose = hitClose;
		createWebView();
	}
	
	private void createWebView() {

		webDialogInnerLayout = new FrameLayout(mActivity){
			@Override
			public void onWindowFocusChanged(boolean hasFocus) {
			    super.onWindowFocusChanged(hasFocus);
			    // Size the close button and web view margins once the footer has been laid out
			    if( finishedViewResize != true ){
			    	// Example with a 1026 by 149 pixel footer: marginWidth is 12,
			    	// placePaddingHeight 15, the button becomes 111 high and 335 wide, and
			    	// margin_bottom is ((149 - 15) - 111) / 2 + 15 = 26, centring it in the footer
			    	// below the padding strip.
			    	ImageView footer = (ImageView)findViewById(viewID.FOOTER.ordinal());
			    	int footerHeight = footer.getHeight();
			    	int footerWidth = footer.getWidth();
			    	int marginWidth = (int)(footerWidth * 0.0125F);
			    	int placePaddingHeight = (int)(footerWidth * 0.015F);
					Button button = (Button)findViewById(viewID.BUTTON.ordinal());
					// The ratio cancels against button.getHeight(), so realHeight is 75% of the
					// footer height and the width three times that; the button's current height
					// must be non-zero for the division.
					float ratio = footerHeight * BUTTON_SIZE_RATIO / button.getHeight();
					int realHeight = (int)(button.getHeight() * ratio);
					int realWidth = (int)(button.getHeight() * 3.0F * ratio);
					FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams)button.getLayoutParams();
					int margin_bottom = ((footerHeight - placePaddingHeight) - realHeight) / 2 + placePaddingHeight;
					// Clamps the case where the footer is too short for the button plus padding.
					if( margin_bottom < 0 ){
						margin_bottom = 0;
					}
					layout.bottomMargin = margin_bottom;
					layout.height = realHeight;
					layout.width = realWidth;
					button.setLayoutParams(layout);
					WebView web = (WebView)findViewById(viewID.WEBVIEW.ordinal());
					FrameLayout.LayoutParams paramsWeb = (FrameLayout.LayoutParams)web.getLayoutParams();
					paramsWeb.leftMargin = marginWidth;
					paramsWeb.topMargin = marginWidth;
					paramsWeb.rightMargin = marginWidth;
					paramsWeb.bottomMargin = marginWidth;
					web.setLayoutParams( paramsWeb );
					finishedViewResize = true;
			    }
			}
		};

		ImageView mainimage = new ImageView(mActivity);
		mainimage.setBackgroundResource(R.drawable.popup_main);
		ImageView footer = new ImageView(mActivity);
		footer.setId(viewID.FOOTER.ordinal());
		footer.setBackgroundResource(R.drawable.popup_footer);
		mWebView = new WebView(mActivity);
		mWebView.setBackgroundColor(Color.argb(255, 28, 16, 8));

		WebSettings settings = mWebView.getSettings();
		settings.setSupportZoom(false);
		settings.setJavaScriptEnabled(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		mWebView.setVerticalScrollbarOverlay(true);
		
		mJSInterface  = new JSInterface();
		// Page script can call pushMessage under the name given here, which needs the JavaScript
		// setting enabled above.
		mWebView.addJavascriptInterface(mJSInterface, "UnityInterface");
		
		final WebViewClient client = new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Type 0 is HitTestResult.UNKNOWN_TYPE, so navigations without a touched element,
				// such as redirects or script-driven loads, fall through and load normally.
				WebView.HitTestResult hr = view.getHitTestResult();
				int type = 0;
				if (hr != null) {
					type = hr.getType();
				}
				
				// The tapped URL is kept for getPopUpUrl and the load is cancelled by returning
				// true; the dialog stays open until the caller reacts to the new state.
				if ( mHitClose && mInitialLoad && type > 0 ) {
					m_linkUrl = url;
					mPopUpStatus = POPUP_STATE_END_WITH_START_WEBVIEW;
					DebugLog.d("Eko", "mPopUpStatus=POPUP_STATE_END_WITH_START_WEBVIEW");
					return true;
				}else{
                    return false;
				}

			}
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mInitialLoad = true;
			}
		};
		mWebView.setWebViewClient(client);
		mWebView.setId(viewID.WEBVIEW.ordinal());
		// プログレスバー
		mProgress = new ProgressBar(mActivity, null,
				android.R.attr.progressBarStyleHorizontal);
		mProgress.setMax(100);
		mProgress.setVisibility(View.GONE);
		final WebChromeClient chrome = new WebChromeClient() {
			// The bar shows only while a load is below 100 percent and hides once it completes.
			public void onProgressChanged(WebView view, int progress) {
				if (progress < 100) {
					mProgress.setVisibility(View.VISIBLE);
					mProgress.setProgress(progress);
				} else {
					mProgress.setVisibility(View.GONE);
				}
			}
		};
		mWebView.setWebChromeClient(chrome);

		Button closeButton = new Button(mActivity);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeWebDialog();
			}
		});
		closeButton.setBackgroundResource(R.drawable.popup_button_close);
		closeButton.setId(viewID.BUTTON.ordinal());
		
		// Transparent clickable button covering the whole footer, so taps there are absorbed
		// instead of reaching the views below; the close button, added after it, sits on top and
		// still gets its own taps.
		Button dummyButton = new Button(mActivity);
		dummyButton.setOnClickListener(new OnClickListener() {
			@Override
		public void onClick(View v) {
			DebugLog.d("Eko_onClick", "dummy Button Clicked.");
			}
		});
		dummyButton.setBackgroundResource(0);
		
		final int progressBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, mActivity.getResources().getDisplayMetrics());
		final int progressBarMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, mActivity.getResources().getDisplayMetrics());
		DebugLog.d("Eko_progress", "height="+progressBarHeight+" DisplayMetrics="+mActivity.getResources().getDisplayMetrics());

		FrameLayout.LayoutParams progBarLayout = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				progressBarHeight);
		progBarLayout.leftMargin = 13;
		progBarLayout.rightMargin = 13;
		progBarLayout.topMargin = progressBarMargin;
		FrameLayout.LayoutParams webViewLayout = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				 android.view.ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL);
		webViewLayout.bottomMargin = 5;
		webViewLayout.leftMargin   = 10;
		webViewLayout.rightMargin  = 10;
		webViewLayout.topMargin    = 11;
		
		WindowManager  windowManager = (WindowManager)mActivity.getSystemService(Context.WINDOW_SERVICE);
		Display        disp          = windowManager.getDefaultDisplay();
		// For a 1080 by 1920 display, popupWidth is 1026, popupHeight is (int)(877.23 + 0.5) = 877
		// and buttonHeight is (int)(148.77 + 0.5) = 149, so the main image and footer stack into a
		// 1026 square.
		int            popupWidth    = (int)(Math.min(disp.getWidth(), disp.getHeight()) * POPUP_SIZE_RATIO);
		int            popupHeight   = (int)(popupWidth * 0.855f + 0.5f);
		int            buttonWidth   = popupWidth;
		int			   buttonHeight  = (int)(popupWidth * 0.145f + 0.5f);

		// Scaling around the view's centre shrinks the drawn content to 90% inside the dialog
		// window without changing its layout size.
		webDialogInnerLayout.setScaleX(0.9f);
		webDialogInnerLayout.setScaleY(0.9f);

		// Children added later draw above earlier ones, so the frame image, footer and buttons
		// overlay the web view and progress bar.
		webDialogInnerLayout.addView(mWebView, webViewLayout);
		webDialogInnerLayout.addView(mProgress, progBarLayout);
		webDialogInnerLayout.addView(mainimage , new FrameLayout.LayoutParams(popupWidth, popupHeight, Gravity.TOP | Gravity.LEFT));
		webDialogInnerLayout.addView(footer, new FrameLayout.LayoutParams(buttonWidth, buttonHeight, Gravity.BOTTOM | Gravity.LEFT));
		webDialogInnerLayout.addView(dummyButton , new FrameLayout.LayoutParams(buttonWidth, buttonHeight, Gravity.BOTTOM | Gravity.LEFT));
		webDialogInnerLayout.addView(closeButton ,
				new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		// startPopup is what moves the state on to VIEW.
		mPopUpStatus = POPUP_STATE_START;
		DebugLog.d("Eko", "mPopUpStatus=POPUP_STATE_START");
	}
	
	/**
	 * Loads into the existing web view without showing the dialog; returns early once destroy has
	 * cleared mWebView.
	 */
	public void loadPopupUrl(String url){
		if( mWebView == null ) {
			DebugLog.e("Eko_loadPopupUrl", "mWebView has not been initialized.");
			return;
		}
		mInitialLoad = false;
		m_popupUrl = url;
		mActivity.runOnUiThread(new Runnable() { 
			@Override 
			public void run() { 
				DebugLog.d("Eko_loadPopupUrl", "m_popupUrl = "+m_popupUrl);
				mWebView.loadUrl(m_popupUrl);
			} 
		});
	}

	public void startPopup(String url, String finishUrl, boolean hitClose){
		mHitClose = hitClose;
		mInitialLoad = false;
		// The dialog is built once and reused; later calls only set the URL and reshow it.
		if(mWebDialog == null){
			mActivity.runOnUiThread(new Runnable() { 
				@Override 
				public void run() {
					// An earlier call's build, posted first, may have made it already.
					if(mWebDialog != null){
						return;
					}
					// Consumes the back key, so the user leaves only through the close button or a
					// caught link.
					mWebDialog = new Dialog(mActivity, R.style.nolineDialog){
						@Override
						public boolean onKeyDown(int keyCode, KeyEvent event){
							if(keyCode == KeyEvent.KEYCODE_BACK){
								DebugLog.d("CustomWebDialog", "invalid KEYCODE_BACK");
								return true;
							}else{
								return super.onKeyDown(keyCode, event);
							}
						}
					};
					mWebDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					mWebDialog.setContentView(webDialogInnerLayout);

				    WindowManager  windowManager = (WindowManager)mActivity.getSystemService(Context.WINDOW_SERVICE);
					Display        disp          = windowManager.getDefaultDisplay();
					int            popupSize     = Math.min(disp.getWidth(), disp.getHeight());
					WindowManager.LayoutParams lp = mWebDialog.getWindow().getAttributes();
					// The window is square, its side 95% of the display's shorter side, matching
					// the popupWidth the layout was built with.
					lp.height = lp.width = (int)(popupSize * POPUP_SIZE_RATIO);
					mWebDialog.getWindow().setAttributes(lp);
				} 
			});
		} 
		
		m_popupUrl = url;
		
		// Posted after the build runnable, so on the UI thread it runs second and sees the dialog
		// once the build has succeeded.
		mActivity.runOnUiThread(new Runnable() { 
			@Override 
			public void run() { 
				if(mWebDialog == null){
					DebugLog.e("Eko_startPopup", "mWebDialog initialize failed.");
					return;
				}
				// Dismissing first lets a repeated startPopup reshow a dialog that is already
				// visible.
				mWebDialog.dismiss();
				mWebDialog.show();
				DebugLog.d("Eko_startPopup", "m_popupUrl = "+m_popupUrl);
				mWebView.loadUrl(m_popupUrl);
				mPopUpStatus = POPUP_STATE_VIEW;
				DebugLog.d("Eko_startPopup", "mPopUpStatus=POPUP_STATE_VIEW");
			} 
		});
	}
	
	/**
	 * Meant to be polled: it posts a focus request when the web view is not VISIBLE and starts a
	 * close if the web view is no longer on screen while in VIEW. That close runs later on the UI
	 * thread, so this call still returns VIEW and a later call returns NULL.
	 */
	public int getStatusPopup(){
        updateWebView(m_popupUrl, false, true, mLeftMargin, mTopMargin, mRightMargin, mBottomMargin);	

        if((!mWebView.isShown()) && (mPopUpStatus == POPUP_STATE_VIEW)){
			closeWebDialog();
		}
        return mPopUpStatus;
	}
	
	/**
	 * Set on the caller's thread and cleared on the UI thread, so repeated close calls before the
	 * posted work runs are ignored.
	 */
	private boolean mClosing = false;
	public void closeWebDialog(){
		DebugLog.d("Eko_closeWebDialog", "closeWebDialog");
		if(mClosing) return;
		mClosing = true;
		mActivity.runOnUiThread(new Runnable() { 
			@Override 
			public void run() {
				try{
					if( mWebView != null )
					{
						mWebView.stopLoading();
						// Replaces the old page so the reused web view starts from an empty
						// document when shown again.
						mWebView.loadUrl("about:blank");
					}
					if(mWebDialog != null){
						mWebDialog.dismiss();
					}else{
						DebugLog.d("Eko_closeWebDialog", "mWebDialog=null");
						// With no dialog the state is left as it was; the finally block still
						// clears mClosing.
						return;
					}
					
					mPopUpStatus = POPUP_STATE_NULL;
					mInitialLoad = false;
					m_popupUrl = "";
					DebugLog.d("Eko", "mPopUpStatus=POPUP_STATE_END");
				}finally{
					mClosing = false;
				}
			} 
		});
	}
	/**
	 * Tears down the web view and clears the field; the dialog and the layout stay referenced.
	 */
	public void destroy() {
		// リソースを解放します.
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
	 * Returns the last link caught by shouldOverrideUrlLoading; closing does not clear it, so it
	 * holds the previous link until another is caught.
	 */
	public String getPopUpUrl(){
		return m_linkUrl;
	}

	public void updateWebView(final String lastRequestedUrl,
			final boolean forceLoad, final boolean visibility, int left, int top,
							  int right, int bottom) {
		// A reload happens only when forceLoad is true and the URL is non-null, and it resets
		// mInitialLoad like any fresh load.
		if (lastRequestedUrl != null && forceLoad) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mInitialLoad = false;
					DebugLog.d("Eko_updateWebView", "updateWebView():lastRequestedUrl = "
							+ lastRequestedUrl);
					mWebView.loadUrl(lastRequestedUrl);
				}
			});
		}
		// Only a requested visibility of true against a web view that is not VISIBLE leads to
		// action, and that action is a focus request.
		if (visibility != (mWebView.getVisibility() == View.VISIBLE)) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (visibility) {
						mWebView.requestFocus();
					} 
				}
			});		
		}
	}
	
	/**
	 * Returns null at once when page script has pushed nothing since the last poll; messages come
	 * out in the order pushed.
	 */
	public String pollWebViewMessage() {
		String msg = mJSInterface.mMessageQueue.poll();
		DebugLog.d("Eko", "pollWebViewMessage: msg = " + msg);
		return msg;
	}
	
	/**
	 * The queue hands strings from the web view's script bridge thread, which calls pushMessage,
	 * to whatever thread calls pollWebViewMessage; LinkedBlockingQueue is built for that
	 * cross-thread use.
	 */
	private class JSInterface {
		JSInterface( ) {}
		public LinkedBlockingQueue<String> mMessageQueue = new LinkedBlockingQueue<String>();
		
		@SuppressWarnings("unused")
		@JavascriptInterface
		public void pushMessage(final String message) {
			DebugLog.d("JSInterface", message);
			try {
				// The queue has no capacity bound, so put does not wait for room and the catch
				// covers only an interrupt.
				mMessageQueue.put(message);
			} catch (InterruptedException e) {
				DebugLog.d("JSInterface", "Queueing error - " + e.getMessage());
			}
		}
	}
}
