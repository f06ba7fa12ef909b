/*
 * Builds a popup that shows a scrollable text message on a background image, with a footer strip
 * and a close button, and records whether it is built, shown or closed. The constructor builds the
 * view tree once. The first startPopup call wraps that tree in a Dialog on the UI thread, and each
 * call then sets the text and shows it. closeWebDialog dismisses the dialog and resets the state
 * that getStatusPopup reports. A separate queue takes pushed messages and hands them out one at a
 * time through pollWebViewMessage.
 */
package jp.co.bririnix.android.connect;

import android.app.Activity;
import android.app.Dialog;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.LinkedBlockingQueue;

public class CustomMessageDialog {

	// ----- member data for dialog views
	private FrameLayout dialogInnerLayout;
	/**
	 * Stays null until the first startPopup builds it on the UI thread; closeWebDialog checks for
	 * that.
	 */
	private Dialog mTextDialog = null;
	private TextView mTextView = null;


	/***** Constants PopUp Size *****/
	private final float POPUP_SIZE_RATIO = 0.9f;
	/**
	 * getStatusPopup returns one of these: 0 at first and after a close, 1 once the views are
	 * built, 2 after the popup is shown.
	 */
	private final int POPUP_STATE_NULL = 0;
	private final int POPUP_STATE_START = 1;
	private final int POPUP_STATE_VIEW = 2;

	/**
	 * The close button is scaled to this fraction of the footer height.
	 */
	private final float BUTTON_SIZE_RATIO = 0.75f;

	// ----- member data
	private Activity mActivity = null;

	private String m_linkUrl = null;
	private int mPopUpStatus = POPUP_STATE_NULL;

	/**
	 * Each ordinal (0 to 4) is used as a view id, so findViewById can find these views inside the
	 * inner layout.
	 */
	private enum viewID  {
		BUTTON,
		FOOTER,
		WEBVIEW,
		SCROLLVIEW,
		TEXTVIEW
	};

	public CustomMessageDialog(Activity activity) {

		mActivity = activity;
		createMessageView();

		return;

	}


	/**
	 * The focus callback can fire many times, so this flag makes the resize run only once.
	 */
	private boolean finishedViewResize = false;

	private void createMessageView() {

	    /***** Content Views *****/

	    dialogInnerLayout = new FrameLayout(mActivity) {

	    	@Override
			public void onWindowFocusChanged(boolean hasFocus) {

			      super.onWindowFocusChanged(hasFocus);

				// This function is for adjust of footer-button position,
			    if(finishedViewResize == false) {

			        int iFooterH;
			        float fViewW;
			        int iMarginBase;
			        int iMarginSide;

			        // Measured sizes are only nonzero after layout, which is why this work waits
			        // for window focus rather than running at construction.
			        iFooterH = findViewById(viewID.FOOTER.ordinal()).getHeight();
			    	fViewW = findViewById(viewID.FOOTER.ordinal()).getWidth();
			    	// For example, a 648 px footer width gives iMarginBase 8 and iMarginSide 9.
			    	iMarginBase = (int) (fViewW * 0.0125f);
			    	iMarginSide = (int) (fViewW * 0.015f);

			    	// footer button size resize
			    	float fBtnH = findViewById(viewID.BUTTON.ordinal()).getHeight();
			    	float fBtnW = findViewById(viewID.BUTTON.ordinal()).getWidth();
			    	// For example, a 94 px footer and a 60 px button give a ratio of 94 × 0.75 /
			    	// 60 = 1.175, so the button becomes about 70 px tall. The width uses the same
			    	// ratio, so the aspect ratio is kept.
			    	float fSizeRatio = iFooterH * BUTTON_SIZE_RATIO / fBtnH;

			    	fBtnH *= fSizeRatio;
			    	fBtnW *= fSizeRatio;

			    	FrameLayout.LayoutParams parms =
			                (FrameLayout.LayoutParams) findViewById(viewID.BUTTON.ordinal()).getLayoutParams();

			    	// center the button vertically in the footer, below the side margin
			    	int iMarginBottom = (iFooterH - iMarginSide - (int) fBtnH) / 2 + iMarginSide;
			    	// With footer 94, side margin 9 and button 70, the result is (94 − 9 − 70) / 2
			    	// + 9 = 16. A button taller than the space left gives a negative value, which
			    	// is clamped to 0.
			    	if(iMarginBottom < 0) {
			    		iMarginBottom = 0;
			    	}
				    parms.bottomMargin = iMarginBottom;
				    parms.height = (int)fBtnH;
				    parms.width = (int) fBtnW;
			    	findViewById(viewID.BUTTON.ordinal()).setLayoutParams(parms);

			    	// scroll view margin set
			    	parms = (FrameLayout.LayoutParams) findViewById(viewID.SCROLLVIEW.ordinal()).getLayoutParams();
			    	parms.leftMargin = iMarginBase;
			    	parms.topMargin = iMarginBase;
			    	parms.rightMargin = iMarginBase;
			    	parms.bottomMargin = iMarginBase;
			    	findViewById(viewID.SCROLLVIEW.ordinal()).setLayoutParams(parms);

			    	finishedViewResize = true;
			    }

			}
	    };

	    ImageView mainView = new ImageView(mActivity);
	    mainView.setBackgroundResource(R.drawable.popup_main);

	    ImageView footerView = new ImageView(mActivity);
	    footerView.setId(viewID.FOOTER.ordinal());
	    footerView.setBackgroundResource(R.drawable.popup_footer);

	    // TextView
	    ScrollView scroll = new ScrollView(mActivity);

	    mTextView = new TextView(mActivity);
	    mTextView.setId(viewID.TEXTVIEW.ordinal());
		scroll.addView(mTextView);

		scroll.setId(viewID.SCROLLVIEW.ordinal());

	    // Button
	    Button btnClose = new Button(mActivity);
	    btnClose.setOnClickListener(new View.OnClickListener() {

	    	@Override
			public void onClick(View v) {

	    		closeWebDialog();
	    	}

	    });
	    btnClose.setBackgroundResource(R.drawable.popup_button_close);
	    btnClose.setId(viewID.BUTTON.ordinal());

	    // It uses the same params as the footer and is added after it, so it sits over the footer
	    // without a background. Clicks there are only logged.
	    Button btnDummy = new Button(mActivity);
	    btnDummy.setOnClickListener(new View.OnClickListener() {

	    	@Override
			public void onClick(View v) {

	    		DebugLog.d("Eko", "dummy Button Clicked.");
	    	}

	    });
	    btnDummy.setBackgroundResource(0);


	    /***** View Params *****/
	    FrameLayout.LayoutParams baseParams = new FrameLayout.LayoutParams(
	    		FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT,
	    		Gravity.CENTER_HORIZONTAL);

	    // These margins hold only until the first focus resize replaces them with iMarginBase.
	    baseParams.bottomMargin = 5;
	    baseParams.leftMargin = 10;
	    baseParams.rightMargin = 10;
	    baseParams.topMargin = 11;

	    float fViewH;
	    float fViewW;

	    Display dis = ((WindowManager) mActivity.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();

	    int iW = dis.getWidth();
	    int iH = dis.getHeight();

	    // Sizing from the shorter screen side keeps the popup on screen in either orientation. For
	    // example, 1080×720 gives 720, and 720 × 0.9 = 648.
	    if(iW > iH) {
	    	iW = iH;
	    }

	    fViewW = (int) (iW * POPUP_SIZE_RATIO);

	    // At 648 the main image is 554 px tall and the footer 94 px, 648 in total. This matches
	    // the square dialog window set in startPopup.
	    fViewH = (int) (0.855f * fViewW + 0.5f);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
	    		(int)fViewW, (int)fViewH, Gravity.TOP | Gravity.LEFT);

	    // Children added later draw on top: the main image over the scroll view, then the footer,
	    // the dummy button and, last, the close button.
	    dialogInnerLayout.addView(scroll, baseParams);
	    dialogInnerLayout.addView(mainView, params);

	    fViewH = (int) (fViewW * 0.145f + 0.5f);
	    params = new FrameLayout.LayoutParams(
	    		(int) fViewW, (int) fViewH, Gravity.BOTTOM | Gravity.LEFT);

	    dialogInnerLayout.addView(footerView, params);
	    dialogInnerLayout.addView(btnDummy, params);

	    // WRAP_CONTENT passes through float and back to int unchanged, so the button starts at its
	    // natural size until the focus resize.
	    fViewW = ViewGroup.LayoutParams.WRAP_CONTENT;
	    fViewH = ViewGroup.LayoutParams.WRAP_CONTENT;

	    params = new FrameLayout.LayoutParams(
	    		(int)fViewW, (int)fViewH, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
	    dialogInnerLayout.addView(btnClose, params);

	    /***** End Content Views *****/
	    mPopUpStatus = POPUP_STATE_START;
	    DebugLog.d("Eko", "mPopUpStatus=POPUP_STATE_START");

	}


	/**
	 * Can be called from any thread. The first call builds the dialog; every call sets the text
	 * and shows it.
	 */
	public void startPopup(final String text) {
	    /***** Dialog for text *****/

	    if(mTextDialog == null) {
	        // When called off the UI thread, both runnables are posted in order, so the second one
	        // sees the dialog the first one builds; a build posted again by an earlier call finds
	        // the dialog built and leaves it.
	        mActivity.runOnUiThread(new Runnable() {

	        	@Override
				public void run() {
		        if (mTextDialog != null) {
		        	return;
		        }

		        mTextDialog = new Dialog(mActivity, R.style.nolineDialog) {

		        	@Override
					public boolean onKeyDown(int keyCode, KeyEvent event) {
						// The back key is consumed, so the popup closes only through its close
						// button or closeWebDialog.
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							DebugLog.d("CustomWebDialog", "invalid KEYCODE_BACK");
							return true;
						}
						return super.onKeyDown(keyCode, event);
					}
				};

				mTextDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mTextDialog.setContentView(dialogInnerLayout);

	    	    Display dis = ((WindowManager) mActivity.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
	    	    int iW = dis.getWidth();
	    	    int iH = dis.getHeight();

	    	    if(iW > iH) {
	    	    	iW = iH;
	    	    }

	    	    float fViewW = (iW * POPUP_SIZE_RATIO);
	    	    WindowManager.LayoutParams wndParams =  mTextDialog.getWindow().getAttributes();
	    	    wndParams.width = (int) fViewW;
	    	    // The window is square, using the same width as the inner views, so the main image
	    	    // and footer fill it.
	    	    wndParams.height = (int) fViewW;

	    	    mTextDialog.getWindow().setAttributes(wndParams);

	        	}
	        });
	    }

	    /***** End Dialog Set *****/

	    mActivity.runOnUiThread(new Runnable() {

	        public void run() {
	            if (mTextDialog == null) {
	                DebugLog.e("Eko_startPopup", "mWebDialog initialize failed.");
	                return;
	            }

	    	    TextView detailText = (TextView) dialogInnerLayout.findViewById(viewID.TEXTVIEW.ordinal());

	        	detailText.setText(text);

	            // Dismissing first means a call while the popup is already visible shows it again
	            // with the new text.
	            mTextDialog.dismiss();
	            mTextDialog.show();
	            mPopUpStatus = POPUP_STATE_VIEW;
	    	    DebugLog.d("Eko", "mPopUpStatus=POPUP_STATE_VIEW");

	        }
	    });

		return;

	}

	public int getStatusPopup() {
		return mPopUpStatus;
	}

	/**
	 * Does nothing before a dialog has been built; otherwise it dismisses the dialog and sets the
	 * state back to 0.
	 */
	public void closeWebDialog() {

	    if(mTextDialog == null) {
	    	DebugLog.d("Eko_closeWebDialog", "mWebDialog=null");
	    	return;
	    }

	    mTextDialog.dismiss();
	    mPopUpStatus = POPUP_STATE_NULL;
	    DebugLog.d("Eko", "mPopUpStatus=POPUP_STATE_NULL");
	}

	public String getPopUpUrl() {
		return m_linkUrl;
	}


// ---Start of JS communication    
    private class JSInterface {
        /**
         * Holds the messages until a poll takes them, so put never blocks, and poll returns
         * null when none is waiting.
         */
        public LinkedBlockingQueue<String> 		mMessageQueue 
        											= new LinkedBlockingQueue<String>();

        JSInterface() {}

        /**
         * put on this unbounded queue does not wait. If it is interrupted, the message is dropped
         * and only logged.
         */
        public void pushMessage(String message) {
            DebugLog.d("JSInterface", message);
            try {
                mMessageQueue.put(message);
            } catch (InterruptedException e) {
                DebugLog.d("JSInterface", "Queueing error - " + e.getMessage());
            }
        }
    }
    
    private JSInterface 					mJSInterface = new JSInterface();
 
    
	
    /**
     * Returns messages in the order they were pushed, one per call, without waiting.
     */
    public String pollWebViewMessage( ) {
    	
    	String msg = mJSInterface.mMessageQueue.poll();	//Queueが空の場合はnullが返る    	
    	DebugLog.d("Eko", "pollWebViewMessage: msg = " + msg );

    	return msg;

    }    
// ---End of JS communication    
}
