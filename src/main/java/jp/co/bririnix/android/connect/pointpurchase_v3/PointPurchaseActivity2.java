/*
 * Runs an in-app point purchase screen as a chain of scenes: each step posts a SCENE_STATUS
 * ordinal to the main-thread Handler, handleMessage runs that step, and the step's network or
 * billing callback posts the next one. The usual path is billing setup, an access stamp, the
 * agreement dialog, replay of owned purchases to the server, the product list and purchase
 * history, the user's choice, a server-issued payment id, the Google Play purchase flow, and a
 * server request that adds the points. Error dialogs are built by popupAlertDialog, whose buttons
 * post the next scene, so a Retry button usually re-posts the scene that failed. The product
 * catalog lives in the flat mGetPointList array and the CATALOG rows built from it. The selected
 * sku, payment id and purchase data are held in fields that later scenes read.
 */
package jp.co.bririnix.android.connect.pointpurchase_v3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.co.bririnix.android.connect.BrowserActivity;
import jp.co.bririnix.android.connect.CustomProgressDialog;
import jp.co.bririnix.android.connect.CustomWebDialog2;
import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.ProjectConfig;
import jp.co.bririnix.android.connect.R;
import jp.co.bririnix.android.connect.UrlString;
import jp.co.bririnix.android.connect.net.HttpHandler;
import jp.co.bririnix.android.connect.net.HttpTask;
import jp.co.bririnix.android.connect.net.JSONParam;
import jp.co.bririnix.android.connect.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the history, agreement and attention buttons. onItemSelected
 * records which product is chosen.
 */
public class PointPurchaseActivity2 extends Activity implements View.OnClickListener,
		AdapterView.OnItemSelectedListener {

	/**
	 * Placeholder in the agreement text that is replaced with the app name. replaceAll treats it
	 * as a regular expression, but these characters have no special meaning there, so it matches
	 * literally.
	 */
	private static final String REPLACE_APP_NAME = "%app_name";
	public static final String ITEM_TYPE_INAPP = "inapp";

	/**
	 * Each constant's ordinal() is the Message.what code for that scene. Sending and matching both
	 * use ordinal(), so constants can be added without renumbering anything by hand. FINISH is the
	 * only scene that skips the terminal check in handleMessage.
	 */
	private enum SCENE_STATUS {
		CONNECT_SEND_KPI,
		AGREEMENT_FOR_USE,
		CONNECT_CHECK_RESTORE,
		CONNECT_RESTORE_POINT,
		CONNECT_GET_ITEMLIST,
		CONNECT_GET_PURCHASE_HISTORY,
		WAIT_SELECT_ITEM,
		CONNECT_ORDER_PAYMENT_ID,
		GOOGLE_GET_BUY_INTENT,
		CONNECT_ADD_POINT,
		FINISH,
	};

	/**
	 * Read from the "connectBtoASessionId" intent extra. It stays null when the extra is absent
	 * and is then posted as connectSessionId anyway.
	 */
	private String mConnectSessionId = null;
	/**
	 * Read from the "connectBtoPJumpNo" extra. Only the AccessStamp request sends it.
	 */
	private String mPointPurchaseJumpNo = null;
	/**
	 * Created in onCreate before the billing connection starts, because every billing and HTTP
	 * callback reports back by posting a scene to it.
	 */
	private Handler mMainHandler = null;
	/**
	 * At most one dialog is shown at a time; popupAlertDialog dismisses the previous one before
	 * building the next.
	 */
	private AlertDialog mAlertDialog = null;
	/**
	 * A spinner that cannot be cancelled. Scenes that start a request show it, and only
	 * WAIT_SELECT_ITEM, FINISH or the terminal check dismiss it.
	 */
	private CustomProgressDialog mCustomProgressDialog = null;
	/**
	 * Web popup for the agreement page. onDestroy closes and releases it.
	 */
	private CustomWebDialog2 mCustomWebDialog = null;

	/**
	 * Product code from the "PRODUCT_CODE" extra, with an empty value turned into null. When it is
	 * set, the purchase of that product starts without a tap, and a successful purchase ends the
	 * screen instead of reloading the history.
	 */
	private String mCampaignPointProductCode = null;
	/**
	 * Row of the campaign product in the latest item list, or -1. It is reset on each list load
	 * and after the automatic purchase starts. While it is not -1, taps on the list are ignored.
	 */
	private int mCampaignPointIndex = -1;
	/**
	 * Set in onCreate and used for every dialog string after that.
	 */
	Resources mResources = null;

	/**
	 * Also becomes true in onCreate when the agreement text is empty, and in updateUI once the
	 * list is shown, so the agreement is asked at most once per activity.
	 */
	private boolean mAcceptedAgreement = false; // saved in onSaveInstanceState

	/**
	 * Only onRestoreInstanceState assigns a real position here. setupWidgets applies it once and
	 * puts it back to -1.
	 */
	private int mSelectedItemPosition = -1; // saved in onSaveInstanceState

	// -----------------------------------------
	private JSONObject mPurchaseJsonObj = null;
	/**
	 * Product name appended to the success message once points have been added.
	 */
	private String mItemName = null;

	// -----------------------------------------
	// Consts

	private static final int CATALOG_COLUMN_MAX = 6;
	// ----------------------------------------------------
	private enum Managed { MANAGED, UNMANAGED }

	/**
	 * Static, so it is shared by every instance of this activity. Each onCreate replaces it, and
	 * failed setup or a disconnect sets it to null, which isServiceRunnable reports as unusable.
	 */
	private static BillingClient mBillingClient;
	/**
	 * -1 means the balance is unknown. setup_player_points only writes the header when it is not
	 * -1.
	 */
	private static int mNowPoint = -1;
	/**
	 * Text of recent purchases, one line per entry, rebuilt from scratch on every history response
	 * and shown by the history button.
	 */
	private static String mPurchaseHistory = "";
	/**
	 * Payment id last passed toward the billing flow. When the same id comes back again, the
	 * restore path runs instead of a new purchase.
	 */
	private static String mOldPaymentId;
	/**
	 * Row index into mGetPointList used by connectOrderPaymentId. A row click, the campaign path
	 * or onItemSelected must set it first.
	 */
	private static int m_selected_item_pos = -1;

	/**
	 * The productCode of the chosen CATALOG row, used as the Play sku.
	 */
	private String mSku = null;
	/**
	 * Payment id issued by NewInitBuyHistory. It is attached to the purchase and to the payment
	 * log.
	 */
	private String mPaymentId = null;
	/**
	 * Original JSON and signature of the purchase reported to onPurchasesUpdated.
	 * CONNECT_ADD_POINT sends both to the server.
	 */
	private String mPurchaseData = null;
	private String mDataSignature = null;
	/**
	 * Handed from the owned-purchase query to the CONNECT_RESTORE_POINT scene, which clears it
	 * once repeatRestore has taken it.
	 */
	private List<Purchase> mRestorePurchaseList = null;

	/**
	 * Number of products in the last item list. It is also the number of six-slot rows in
	 * mGetPointList.
	 */
	private int mPointListRespArrayLen = 0;
	private String [] mGetPointList = null;
	/**
	 * Read at the end of a restore chain. When it is non-empty, owned purchases are queried again
	 * and a new chain starts.
	 */
	private String mContinueToken = null;

	/**
	 * Callback that receives the result of queryPurchaseList. It is invoked only when the query
	 * returns OK.
	 */
	@FunctionalInterface
	interface IDelegate<T> {
		void process(T value);
	}

	/**
	 * Builds the screen, then connects to Google Play Billing. A successful connection posts
	 * CONNECT_SEND_KPI, which starts the whole scene chain.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.purchase_main);
		LinearLayout layout = findViewById(R.id.purchase_main_layout);
		// The background bitmap is tiled in both directions across the main layout.
		BitmapDrawable desktop = (BitmapDrawable) getResources().getDrawable(R.drawable.base_bg);
		desktop.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		layout.setBackground(desktop);

		// The extras must be read before any request is built, because requests read the session
		// id and the campaign code.
		loadExtrasParam( this.getIntent() );
		mResources = getResources();
		// The Handler must exist before the billing client is built, because the billing listeners
		// post to it.
		mMainHandler = createMainHandler();
		mCustomProgressDialog = new CustomProgressDialog(this);
		// Not cancellable, so the user cannot dismiss it while a request is still running.
		mCustomProgressDialog.setCancelable(false);
		mCustomWebDialog = new CustomWebDialog2(this);

		// An empty agreement text means there is nothing to agree to, so the agreement dialog is
		// skipped.
		String agreeMSG = mResources.getString(R.string.PointPurchase_dialog_agreement_for_use);
		if (agreeMSG == null || agreeMSG.equals("")) {
			mAcceptedAgreement = true;
		}

		// Results of launchBillingFlow arrive in this listener. Each result code is mapped to the
		// next scene.
		mBillingClient = BillingClient.newBuilder(this)
				.setListener(new PurchasesUpdatedListener() {
					@Override
					public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
						Log.d("PointPurchaseActivity2", "onPurchasesUpdated");
						try {
							if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
								// Exactly one purchase is expected. A null list or any other size
								// is logged as an error and returns to the list.
								if (purchases == null || purchases.size() != 1) {
									String purchases_str = (purchases == null) ? "null" : String.valueOf(purchases.size());
									throw new Exception("response purchases data size is invalid : " + purchases_str);
								}
								// The raw JSON and signature are kept unchanged, because
								// connectAddWLPoint sends them to the server for verification.
								mPurchaseData = purchases.get(0).getOriginalJson();
								mDataSignature = purchases.get(0).getSignature();
								mPurchaseJsonObj = new JSONObject(mPurchaseData);

								if (mPurchaseJsonObj == null) {
									throw new Exception("purchaseJsonObj is Null.");
								}
								// Points are only added on the server once a purchase has been
								// parsed.
								mMainHandler.sendEmptyMessage(SCENE_STATUS.CONNECT_ADD_POINT.ordinal());
							} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
								// If the user cancels, the product list is shown again with
								// nothing recorded.
								mMainHandler.sendEmptyMessage(SCENE_STATUS.WAIT_SELECT_ITEM.ordinal());
							} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
								DebugLog.d("PointPurchaseActivity2", "startBillingProcess():restart Restore.");
								// An already owned item goes through the restore flow, which sends
								// the owned purchase to the server.
								mMainHandler.sendEmptyMessage(SCENE_STATUS.CONNECT_CHECK_RESTORE.ordinal());
							} else {
								throw new Exception("Undefined BillingResultResponseCode " + billingResult.getResponseCode());
							}
						} catch (Exception e) {
							Log.w("PointPurchaseActivity2", "onPurchasesUpdated data error. " + e.toString());
							// Any error, including unparseable purchase JSON, returns to the
							// product list.
							mMainHandler.sendEmptyMessage(SCENE_STATUS.WAIT_SELECT_ITEM.ordinal());
						}
					}
				}).enablePendingPurchases().build();

		// Connection setup is asynchronous, so nothing billing-related runs until
		// onBillingSetupFinished.
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					Log.d("PointPurchaseActivity2", "OK SERVICE");
					mMainHandler.sendEmptyMessage(SCENE_STATUS.CONNECT_SEND_KPI.ordinal());
					// Records an Adjust event when the billing service is ready.
					BrowserActivity.sendAdjustEvent("mir4po");
				} else {
					// After a failed setup the client is closed and set to null. The dialog's only
					// button ends the activity.
					mBillingClient.endConnection();
					mBillingClient = null;
					Log.d("PointPurchaseActivity2", "NG SERVICE");
					popupAlertDialog(null,
							mResources.getString(R.string.PointPurchase_dialog_not_use_billing_appli) ,
							mResources.getString(R.string.PointPurchase_dialog_end_WLpointAdd_button_OK), null,
							SCENE_STATUS.FINISH, null);
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				// After a disconnect the client becomes null, so a later CONNECT_CHECK_RESTORE
				// shows the service error dialog instead of querying.
				mBillingClient.endConnection();
				mBillingClient = null;
				Log.d("PointPurchaseActivity2", "OK SERVICE DELETE");
			}
		});
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d("PointPurchaseActivity2", "onSaveInstanceState()");
		outState.putBoolean("ACCEPT_STATE", mAcceptedAgreement);
		outState.putInt("SELECTED_ITEM_POS", mSelectedItemPosition);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d("PointPurchaseActivity2", "onRestoreInstanceState()");
		// Defaults match the field defaults: agreement not accepted, no selection.
		mAcceptedAgreement = savedInstanceState.getBoolean("ACCEPT_STATE", false);
		mSelectedItemPosition = savedInstanceState.getInt("SELECTED_ITEM_POS", -1);
	}

//***************************************************************************

	private Handler createMainHandler() {
		// Each message is one scene. The step it starts posts the next scene from its callback.
		return new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				if(msg.what != SCENE_STATUS.FINISH.ordinal()){
					// The terminal check runs before every scene except FINISH. FINISH must skip
					// it so the end-only dialog can still close the activity.
					if(checkTerminalIllegal()){
						mCustomProgressDialog.dismiss();
						popupTerminalIllegalDialog();
						return;
					}
				}
				if( msg.what == SCENE_STATUS.CONNECT_SEND_KPI.ordinal() ){
					connectSendKPI();
					mCustomProgressDialog.show();
				}else if( msg.what == SCENE_STATUS.AGREEMENT_FOR_USE.ordinal() ){
					// Once accepted, the dialog is skipped and the flow goes straight to the
					// restore check.
					if( !mAcceptedAgreement ){
						popupAgreementDialog();
					}else{
						mMainHandler.sendEmptyMessage(SCENE_STATUS.CONNECT_CHECK_RESTORE.ordinal());
					}
				}else if( msg.what == SCENE_STATUS.CONNECT_CHECK_RESTORE.ordinal() ){
					// A null billing client means setup failed or the service disconnected. The
					// error dialog ends the activity.
					if(!isServiceRunnable()){
						popupServiceErrorDialog();
						return;
					}
					connectRestorePoint();
					mCustomProgressDialog.show();
				}else if( msg.what == SCENE_STATUS.CONNECT_RESTORE_POINT.ordinal() ){
					// The restore chain starts at index 0 with a result of true. The field is
					// cleared because repeatRestore keeps its own reference to the list.
					repeatRestore(mRestorePurchaseList, 0, true);
					mRestorePurchaseList = null;
					mCustomProgressDialog.show();
				}else if( msg.what == SCENE_STATUS.CONNECT_GET_ITEMLIST.ordinal() ){
					connectGetItemList();
					mCustomProgressDialog.show();
				}else if( msg.what == SCENE_STATUS.CONNECT_GET_PURCHASE_HISTORY.ordinal() ){
					connectGetPurchaseHistory();
					mCustomProgressDialog.show();
				}else if( msg.what == SCENE_STATUS.WAIT_SELECT_ITEM.ordinal() ){
					// The only scene that builds the list UI and hides the spinner.
					updateUI();
					mCustomProgressDialog.dismiss();
				}else if( msg.what == SCENE_STATUS.CONNECT_ORDER_PAYMENT_ID.ordinal() ){
					connectOrderPaymentId();
					mCustomProgressDialog.show();
				}else if( msg.what == SCENE_STATUS.GOOGLE_GET_BUY_INTENT.ordinal() ){
					provideBillingProcess();
					mCustomProgressDialog.show();
				}else if( msg.what == SCENE_STATUS.CONNECT_ADD_POINT.ordinal() ){
					connectAddWLPoint();
					mCustomProgressDialog.show();
				}else if( msg.what == SCENE_STATUS.FINISH.ordinal() ){
					// The activity finishes and the spinner is dismissed so it does not outlive
					// it.
					finishActivity();
					mCustomProgressDialog.dismiss();
				}
			}
		};
	}

	// APIサーバーにKPIアクセス
	private void connectSendKPI() {
		// Posts an access stamp with the app id, jump number and session id.
		String postUrl = ApiUrlString.getPrefixApiUrl() + "AccessStamp";
		DebugLog.d("PointPurchaseActivity2", "postUrl : " + postUrl);
		HttpHandler handler = new HttpHandler() {
			@Override
			public void onPostCompleted(String responseStr) {
				DebugLog.d("PointPurchaseActivity2", "postCompleted response : " + responseStr);
				// The KPI result is only logged. An empty reply, any respondFlag and onPostFailed
				// all continue to AGREEMENT_FOR_USE, so this request never blocks the purchase
				// flow.
				if (responseStr == null || responseStr.equals("")) {
					mMainHandler.sendEmptyMessage(SCENE_STATUS.AGREEMENT_FOR_USE.ordinal());

				} else {
					JSONParam result = new JSONParam(responseStr);
					if (result.getResponseData("respondFlag").equals("1")) {
						DebugLog.d("PointPurchaseActivity2", "send KPI  Success! ");
					} else {
						DebugLog.d("PointPurchaseActivity2", "send KPI  Failed... ");
					}
					mMainHandler.sendEmptyMessage(SCENE_STATUS.AGREEMENT_FOR_USE.ordinal());
				}
			}

			@Override
			public void onPostFailed(String responseStr) {
				DebugLog.d("PointPurchaseActivity2", "postFailed response : " + responseStr);
				mMainHandler.sendEmptyMessage(SCENE_STATUS.AGREEMENT_FOR_USE.ordinal());

			}
		};

		HttpTask uploadTask = new HttpTask(this, postUrl, handler);
		uploadTask.addPostParam("connectAppId", getConnectAppId());
		uploadTask.addPostParam("jump_no", mPointPurchaseJumpNo);
		uploadTask.addPostParam("connectSessionId", getConnectSessionId());
		uploadTask.execute();
	}

	/**
	 * Agree posts CONNECT_CHECK_RESTORE and Disagree posts FINISH. Every %app_name in the text is
	 * replaced by the app's name.
	 */
	private void popupAgreementDialog() {
		Resources resources = getResources();
		popupAlertDialog(null,
				resources.getString(R.string.PointPurchase_dialog_agreement_for_use)
						.replaceAll( REPLACE_APP_NAME, resources.getString(R.string.app_name) ),
				resources.getString(R.string.dialog_button_Agree),
				resources.getString(R.string.dialog_button_Disagree),
				SCENE_STATUS.CONNECT_CHECK_RESTORE, SCENE_STATUS.FINISH);
	}

	// ダイアログ表示
	private void popupAlertDialog(String title, String message, String positiveButtonStr,String negativeButtonStr,
								  final SCENE_STATUS positiveButtonNextScene, final SCENE_STATUS negativeButtonNextScene) {
		// The previous dialog is dismissed before a new one is built, so dialogs never stack.
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}

		DebugLog.d("PointPurchaseActivity2_popupAlertDialog", "title="+title);
		DebugLog.d("PointPurchaseActivity2_popupAlertDialog", "message="+message);
		DebugLog.d("PointPurchaseActivity2_popupAlertDialog", "positiveButtonStr="+positiveButtonStr);
		DebugLog.d("PointPurchaseActivity2_popupAlertDialog", "positiveButtonNextScene="+positiveButtonNextScene);
		DebugLog.d("PointPurchaseActivity2_popupAlertDialog", "negativeButtonNextScene="+negativeButtonNextScene);


	    AlertDialog.Builder ad = new AlertDialog.Builder(this);
	    ad.setTitle( title );
	    ad.setMessage( message );
	    // The dialog cannot be cancelled, so one of its buttons must be pressed to move the flow
	    // on.
	    ad.setCancelable( false );
	    DialogInterface.OnClickListener popDialogListenerYes = new DialogInterface.OnClickListener() {
	        public void onClick( DialogInterface dialog, int which ) {
				// The scene ordinal is read when the button is pressed, so a null positive scene
				// would throw at that moment.
				mMainHandler.sendEmptyMessage(positiveButtonNextScene.ordinal());
	        }
		};
	    DialogInterface.OnClickListener popDialogListenerNo = new DialogInterface.OnClickListener() {
	        public void onClick( DialogInterface dialog, int which ) {
				mMainHandler.sendEmptyMessage(negativeButtonNextScene.ordinal());
	        }
		};

	    ad.setPositiveButton( positiveButtonStr, popDialogListenerYes );
	    // The negative button exists only when it has a label. Callers pass a null negative scene
	    // only together with a null label, so the null is never read.
	    if( negativeButtonStr != null ) {
	    	ad.setNegativeButton( negativeButtonStr, popDialogListenerNo );
		}

	    mAlertDialog = ad.create();
	    mAlertDialog.show();
	}

	/**
	 * Queries owned in-app purchases. A non-empty list goes to the restore scene; an empty or null
	 * list goes straight to the item list.
	 */
	private void connectRestorePoint() {
		IDelegate<List<Purchase>> proc = new IDelegate<List<Purchase>>() {
			@Override
			public void process(List<Purchase> purchases) {
				// 復元開始
				if (purchases != null) {
					if(!purchases.isEmpty()) {
						// The list is kept in a field because the restore itself runs in the next
						// Handler message.
						mRestorePurchaseList = purchases;
						DebugLog.d("PointPurchaseActivity2", "restore point.");
						mMainHandler.sendEmptyMessage(SCENE_STATUS.CONNECT_RESTORE_POINT.ordinal());
					}else{
						DebugLog.d("PointPurchaseActivity2", "restore not required.");
						mMainHandler.sendEmptyMessage(SCENE_STATUS.CONNECT_GET_ITEMLIST.ordinal());
					}
				} else {
					DebugLog.e("PointPurchaseActivity2", "restore not started. ownedItems=null ");
					mMainHandler.sendEmptyMessage(SCENE_STATUS.CONNECT_GET_ITEMLIST.ordinal());
				}
			}
		};
		queryPurchaseList(proc);
	}

	/**
	 * Posts purchases[repeatCount] to the restore API, and the reply starts the call for
	 * repeatCount+1. lastResult carries the outcome forward: once any purchase fails, it stays
	 * false. For example, with three purchases where the second gets respondFlag "0", the calls
	 * receive true, true, false and the failure dialog is shown. An empty reply or onPostFailed
	 * drops the remaining purchases and goes to the item list without a dialog.
	 */
	private void repeatRestore(final List<Purchase> purchases, final int repeatCount, boolean lastResult) {
		// 復元API URLを生成
		String postUrl = ApiUrlString.getPrefixApiUrl() + "restoreForGoogleVer3";
		// Copied into a final local so the handler's inner class can read it.
		final boolean result = lastResult;
		DebugLog.d("PointPurchaseActivity2", "postUrl : " + postUrl);
		HttpHandler handler = new HttpHandler() {

			@Override
			public void onPostCompleted(String responseStr) {
				DebugLog.d("PointPurchaseActivity2", "postCompleted response : " + responseStr);
				// The flag is copied here because the JSONParam declared below reuses the name
				// result and hides this variable.
				boolean isRestored = result;
				if (responseStr == null || responseStr.equals("")) {
					DebugLog.d("PointPurchaseActivity2", "restore failed.. response="+responseStr);
					mMainHandler.sendEmptyMessage(SCENE_STATUS.CONNECT_GET_ITEMLIST.ordinal());
				} else {
					JSONParam result = new JSONParam(responseStr);
					// A successful restore reports revenue to Adjust and, for type "2" products,
					// consumes the Play purchase so it can be bought again.
					if (result.getResponseData("respondFlag").equals("1")) {
						String productTypeId = result.getResponseData("productTypeId");
						String purchaseToken = result.getResponseData("purchaseToken");
						DebugLog.d("PointPurchaseActivity2", "restore successful! productTypeId="+productTypeId+"+purchaseToken="+purchaseToken);
						// 复原成功后发送adjust记录
						sendPaymentKPI(responseStr);
						if (isConsumeItem(productTypeId)) {
							consumeItem(purchaseToken);
						}
					} else {
						isRestored = false;
						DebugLog.d("PointPurchaseActivity2", "restore failed.. purchaseData="+purchases.get(repeatCount).getOriginalJson());
					}
					// Another purchase in the current list continues the chain at the next index.
					if ((repeatCount + 1) < purchases.size()) {
						repeatRestore(purchases, (repeatCount + 1), isRestored);
					} else if (!TextUtils.isEmpty(mContinueToken)) {
						// The combined result so far is carried into the chain started for the new
						// query.
						final boolean continueRestoreResult = isRestored;
						IDelegate<List<Purchase>> proc = new IDelegate<List<Purchase>>() {
							@Override
							public void process(List<Purchase> purchases) {
								if (!purchases.isEmpty()) {
									repeatRestore(purchases, 0, continueRestoreResult);
								} else {
									// The re-query came back empty, so the chain ends here and the
									// dialog reports the combined result.
									if (continueRestoreResult) {
										popupAlertDialog(null,
												mResources.getString(R.string.PointPurchase_recovery_success_v3),
												mResources.getString(R.string.PointPurchase_dialog_end_WLpointAdd_button_OK), null,
												SCENE_STATUS.CONNECT_GET_ITEMLIST, null);
									} else {
										popupAlertDialog(null,
												mResources.getString(R.string.PointPurchase_recovery_failed_v3),
												mResources.getString(R.string.PointPurchase_dialog_end_WLpointAdd_button_OK), null,
												SCENE_STATUS.CONNECT_GET_ITEMLIST, null);
									}
								}
							}
						};
						queryPurchaseList(proc);
					} else {
						// The OK button of both dialogs posts CONNECT_GET_ITEMLIST, so the list is
						// loaded after a restore whatever the outcome.
						if (isRestored) {
							popupAlertDialog(null,
									mResources.getString(R.string.PointPurchase_recovery_success_v3),
									mResources.getString(R.string.PointPurchase_dialog_end_WLpointAdd_button_OK), null,
									SCENE_STATUS.CONNECT_GET_ITEMLIST, null);
						} else {
							popupAlertDialog(null,
									mResources.getString(R.string.PointPurchase_recovery_failed_v3),
									mResources.getString(R.string.PointPurchase_dialog_end_WLpointAdd_button_OK), null,
									SCENE_STATUS.CONNECT_GET_ITEMLIST, null);
						}
					}
				}
			}

			@Override
			public void onPostFailed(String responseStr) {
				DebugLog.d("PointPurchaseActivity2", "postFailed response : " + responseStr);
				mMainHandler.sendEmptyMessage(SCENE_STATUS.CONNECT_GET_ITEMLIST.ordinal());
			}
		};

		// 復元APIを実行
		HttpTask restoreTask = new HttpTask(this, postUrl, handler);
		// The purchase JSON is Base64 encoded without URL encoding. The signature goes through
		// encodeBase64andURL with both flags false, which returns it unchanged.
		Purchase p = purchases.get(repeatCount);
		String signedData = p.getOriginalJson();
		String signature = "";
		if (purchases.size() > repeatCount) {
			signature = purchases.get(repeatCount).getSignature();
		}
		signedData = encodeBase64andURL(signedData, true, false);
		String encodedSignature = encodeBase64andURL(signature, false, false);
		// A null or empty signature is replaced with "dummy", so the signature parameter is never
		// empty.
		if (encodedSignature == null) { encodedSignature = ""; }
		if (encodedSignature.equals("")) {
			encodedSignature = "dummy";
		}
		DebugLog.d("PointPurchaseActivity2", "check SignedData -> " + p.getOriginalJson());
		DebugLog.d("PointPurchaseActivity2", "                 -> " + signedData);
		DebugLog.d("PointPurchaseActivity2", "check Signature -> " + signature);
		DebugLog.d("PointPurchaseActivity2", "                -> " + encodedSignature);
		restoreTask.addPostParam("data", signedData);
		restoreTask.addPostParam("signature", encodedSignature);
		restoreTask.addPostParam("connectAppId", getConnectAppId());
		restoreTask.addPostParam("connectSessionId", getConnectSessionId());
		// Locale.toString gives values such as "ja_JP".
		restoreTask.addPostParam("locale", Locale.getDefault().toString());
		restoreTask.execute();
	}

	/**
	 * When the query result is not OK, proc is not called, and no scene is posted from here.
	 */
	private void queryPurchaseList(IDelegate proc) {
		mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
				new PurchasesResponseListener() {
					@Override
					public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
							proc.process(purchases);
						}
					}
				});
	}

	/**
	 * Each product fills CATALOG_COLUMN_MAX slots of mGetPointList: 0 productTypeId, 1
	 * productCode, 2 productName, 3 productPrice, 4 addPointTotal, 5 addPointFree. For example,
	 * product 2's code is at 2*6+1 = 13. If respondFlag is not "1", the network error dialog
	 * offers Retry and Quit.
	 */
	private void connectGetItemList() {
		String postUrl = ApiUrlString.getPrefixApiUrl() + "GetItemList";
		DebugLog.d("PointPurchaseActivity2", "postUrl : " + postUrl);
		HttpHandler handler = new HttpHandler() {
			@Override
			public void onPostCompleted(String responseStr) {
				DebugLog.d("PointPurchaseActivity2", "postCompleted response : " + responseStr);
				if (responseStr == null || responseStr.equals("")) {
					popupAlertDialog(null,
							mResources.getString(R.string.PointPurchase_dialog_netError_CommonMessage),
							mResources.getString(R.string.PointPurchase_dialog_button_Retry),
							mResources.getString(R.string.PointPurchase_dialog_button_end),
							SCENE_STATUS.CONNECT_GET_ITEMLIST, SCENE_STATUS.FINISH );
				} else {
					JSONParam jsonParam = new JSONParam(responseStr);
					if (jsonParam.getResponseData("respondFlag").equals("1")) {
						// Reset on every load so that a campaign index from an earlier list is
						// never reused.
						mCampaignPointIndex = -1;
						mPointListRespArrayLen = jsonParam.getResponseArrayLength("productData");
						// For example, three products give 3 * 6 = 18 slots.
						mGetPointList = new String[mPointListRespArrayLen * CATALOG_COLUMN_MAX];
						for (int i = 0; i < mPointListRespArrayLen; i++) {
							// mPointListの設定
							mGetPointList[(i * CATALOG_COLUMN_MAX) + 0] = jsonParam.getResponseData("productData", i, "productTypeId");
							mGetPointList[(i * CATALOG_COLUMN_MAX) + 1] = jsonParam.getResponseData("productData", i, "productCode");
							// If the campaign code appears more than once, the last matching row
							// wins.
							if(mCampaignPointProductCode != null) {
								if (mGetPointList[(i * CATALOG_COLUMN_MAX) + 1].equals(mCampaignPointProductCode)) {
									mCampaignPointIndex = i;
								}
							}
							mGetPointList[(i * CATALOG_COLUMN_MAX) + 2] = jsonParam.getResponseData("productData", i, "productName");
							mGetPointList[(i * CATALOG_COLUMN_MAX) + 3] = jsonParam.getResponseData("productData", i, "productPrice");
							mGetPointList[(i * CATALOG_COLUMN_MAX) + 4] = jsonParam.getResponseData("productData", i, "addPointTotal");
							mGetPointList[(i * CATALOG_COLUMN_MAX) + 5] = jsonParam.getResponseData("productData", i, "addPointFree");
						}
						// The history is only loaded after the catalog has been filled, and
						// WAIT_SELECT_ITEM only after that, so updateUI always sees a filled
						// catalog.
						mMainHandler.sendEmptyMessage(SCENE_STATUS.CONNECT_GET_PURCHASE_HISTORY.ordinal());
					} else {
						onPostFailed(responseStr);
					}
				}
			}

			@Override
			public void onPostFailed(String responseStr) {
				DebugLog.d("PointPurchaseActivity2", "postFailed response : " + responseStr);
				popupAlertDialog(null,
						mResources.getString(R.string.PointPurchase_dialog_netError_CommonMessage),
						mResources.getString(R.string.PointPurchase_dialog_button_Retry),
						mResources.getString(R.string.PointPurchase_dialog_button_end),
						SCENE_STATUS.CONNECT_GET_ITEMLIST, SCENE_STATUS.FINISH );
			}
		};

		HttpTask uploadTask = new HttpTask(this, postUrl, handler);
		uploadTask.addPostParam("connectAppId", getConnectAppId());
		uploadTask.addPostParam("locale", Locale.getDefault().toString());
		// Product type "2" is also the type that isConsumeItem treats as consumable.
		uploadTask.addPostParam("productTypeId", "2");
		uploadTask.addPostParam("paymentType", "googlePlay");
		uploadTask.execute();
	}

	/**
	 * Requests up to five history entries from offset 0, along with the current point balance.
	 * Every failure offers Retry, which re-posts this scene, or Quit.
	 */
	private void connectGetPurchaseHistory() {
		String postUrl = ApiUrlString.getPrefixApiUrl() + "GetBuyHistryList";
		DebugLog.d("PointPurchaseActivity2", "postUrl : " + postUrl);
		HttpHandler handler = new HttpHandler() {
			@Override
			public void onPostCompleted(String responseStr) {
				DebugLog.d("PointPurchaseActivity2", "postCompleted response : " + responseStr);
				if (responseStr == null || responseStr.equals("")) {
					popupAlertDialog(null,
							mResources.getString(R.string.PointPurchase_dialog_netError_CommonMessage),
							mResources.getString(R.string.PointPurchase_dialog_button_Retry),
							mResources.getString(R.string.PointPurchase_dialog_button_end),
							SCENE_STATUS.CONNECT_GET_PURCHASE_HISTORY, SCENE_STATUS.FINISH );
				} else {
					// Cleared before parsing, so a failed reply leaves the balance unknown rather
					// than stale.
					mNowPoint = -1;
					try {
						JSONObject json = new JSONObject(responseStr);
						if (json.getString("respondFlag").equals("1")) {
							mNowPoint = Integer.parseInt(json.getString("nowPoints"));
							JSONArray jsonarray = json.getJSONArray("paymentData");
							DebugLog.d("PointPurchaseActivity_run","after jsonarray:" + jsonarray);
							// Cleared before appending, so repeated loads do not add the same
							// lines twice.
							mPurchaseHistory = "";
							for (int i=0; i < jsonarray.length();i++) {
								JSONObject jsonObject = jsonarray.getJSONObject(i);
								DebugLog.d("PointPurchaseActivity_run", "i=" + i);
								DebugLog.d("PointPurchaseActivity_run","productName=" + jsonObject.getString("productName"));
								DebugLog.d("PointPurchaseActivity_run", "statusId=" + jsonObject.getString("statusId"));
								DebugLog.d("PointPurchaseActivity_run","paymentId=" + jsonObject.getString("paymentId"));
								DebugLog.d("PointPurchaseActivity_run", "createDate=" + jsonObject.getString("createDate"));
								// Each line is "createDate productName", with a marker appended
								// for two status ids and a newline at the end.
								mPurchaseHistory += jsonObject.getString("createDate") + " ";
								mPurchaseHistory += jsonObject.getString("productName");
								// Only status ids "4" and "7" get the "(未処理)" marker.
								if (jsonObject.getString("statusId").equals("4") ||
									jsonObject.getString("statusId").equals("7")) {
									mPurchaseHistory += "(未処理)";
								}
								mPurchaseHistory += "\n";
							}
							mMainHandler.sendEmptyMessage(SCENE_STATUS.WAIT_SELECT_ITEM.ordinal());
						} else {
							//resultのFlagが通っていない場合
							popupAlertDialog(null,
									mResources.getString(R.string.PointPurchase_dialog_netError_CommonMessage),
									mResources.getString(R.string.PointPurchase_dialog_button_Retry),
									mResources.getString(R.string.PointPurchase_dialog_button_end),
									SCENE_STATUS.CONNECT_GET_PURCHASE_HISTORY, SCENE_STATUS.FINISH );
						}
					} catch (JSONException e) {
						DebugLog.e("PointPurchaseActivity_run", "json purseError"+e);
						popupAlertDialog(null,
								mResources.getString(R.string.PointPurchase_dialog_netError_CommonMessage),
								mResources.getString(R.string.PointPurchase_dialog_button_Retry),
								mResources.getString(R.string.PointPurchase_dialog_button_end),
								SCENE_STATUS.CONNECT_GET_PURCHASE_HISTORY, SCENE_STATUS.FINISH );
					}
				}
			}

			@Override
			public void onPostFailed(String responseStr) {
				DebugLog.d("AccountActivity", "postFailed response : " + responseStr);
				popupAlertDialog(null,
						mResources.getString(R.string.PointPurchase_dialog_netError_CommonMessage),
						mResources.getString(R.string.PointPurchase_dialog_button_Retry),
						mResources.getString(R.string.PointPurchase_dialog_button_end),
						SCENE_STATUS.CONNECT_GET_PURCHASE_HISTORY, SCENE_STATUS.FINISH );
			}
		};

		HttpTask uploadTask = new HttpTask(this, postUrl, handler);
		uploadTask.addPostParam("locale", Locale.getDefault().toString());
		uploadTask.addPostParam("connectSessionId", getConnectSessionId());
		uploadTask.addPostParam("connectAppId", getConnectAppId());
		uploadTask.addPostParam("num", "5");
		uploadTask.addPostParam("offset", "0");
		uploadTask.addPostParam("productTypeId", "2");
		uploadTask.execute();
	}

	/**
	 * Asks the server for a payment id for the selected product. On success the id is stored and
	 * the flow moves to the Play purchase. Every failure offers Retry, which re-posts this scene.
	 */
	private void connectOrderPaymentId() {
		String postUrl = ApiUrlString.getPrefixApiUrl() + "NewInitBuyHistory";
		DebugLog.d("PointPurchaseActivity2", "postUrl : " + postUrl);

		HttpHandler handler = new HttpHandler() {
			@Override
			public void onPostCompleted(String responseStr) {
				DebugLog.d("PointPurchaseActivity2", "postCompleted response : " + responseStr);
				if (responseStr == null || responseStr.equals("")) {
					popupAlertDialog(null,
							mResources.getString(R.string.PointPurchase_dialog_netError_CommonMessage),
							mResources.getString(R.string.PointPurchase_dialog_button_Retry),
							mResources.getString(R.string.PointPurchase_dialog_button_end),
							SCENE_STATUS.CONNECT_ORDER_PAYMENT_ID, SCENE_STATUS.FINISH );
				} else {
					try {
						String str_paymentId = "";
						JSONObject json = new JSONObject(responseStr);
						if (json.getString("respondFlag").equals("1")) {
							// The nonce is only logged and is not used anywhere else.
							DebugLog.d("PointPurchaseActivity2", "NONCE 00-> " + json.getString("nonce"));
							str_paymentId = json.getString("paymentId");
							mPaymentId = str_paymentId;
							mMainHandler.sendEmptyMessage(SCENE_STATUS.GOOGLE_GET_BUY_INTENT.ordinal());
						} else {
							//resultのFlagが通っていない場合
							popupAlertDialog(null,
									mResources.getString(R.string.PointPurchase_dialog_netError_CommonMessage),
									mResources.getString(R.string.PointPurchase_dialog_button_Retry),
									mResources.getString(R.string.PointPurchase_dialog_button_end),
									SCENE_STATUS.CONNECT_ORDER_PAYMENT_ID, SCENE_STATUS.FINISH );
						}
					} catch (JSONException e) {
						DebugLog.e("PointPurchaseActivity2", "exception in analyzing json str" + e);
						popupAlertDialog(null,
								mResources.getString(R.string.PointPurchase_dialog_netError_CommonMessage),
								mResources.getString(R.string.PointPurchase_dialog_button_Retry),
								mResources.getString(R.string.PointPurchase_dialog_button_end),
								SCENE_STATUS.CONNECT_ORDER_PAYMENT_ID, SCENE_STATUS.FINISH );
					}
				}
			}

			@Override
			public void onPostFailed(String responseStr) {
				DebugLog.d("AccountActivity", "postFailed response : " + responseStr);
				popupAlertDialog(null,
						mResources.getString(R.string.PointPurchase_dialog_netError_CommonMessage),
						mResources.getString(R.string.PointPurchase_dialog_button_Retry),
						mResources.getString(R.string.PointPurchase_dialog_button_end),
						SCENE_STATUS.CONNECT_ORDER_PAYMENT_ID, SCENE_STATUS.FINISH );
			}
		};

		HttpTask uploadTask = new HttpTask(this, postUrl, handler);
		// Reads column 1 of the selected row, the product code. Row 2, for example, reads slot
		// 2*6+1 = 13. A null code is sent as "".
		String productCode = (mGetPointList[(m_selected_item_pos * CATALOG_COLUMN_MAX) + 1] == null) ?
				"" : mGetPointList[(m_selected_item_pos * CATALOG_COLUMN_MAX) + 1];
		uploadTask.addPostParam("connectSessionId", getConnectSessionId());
		uploadTask.addPostParam("connectAppId", getConnectAppId());
		uploadTask.addPostParam("productTypeId", "2");
		uploadTask.addPostParam("productCode", productCode);
		uploadTask.addPostParam("locale", Locale.getDefault().toString());
		uploadTask.addPostParam("paymentType", "googlePlay");
		uploadTask.execute();
	}

	/**
	 * Before buying, checks for a repeated payment id and for owned purchases. Either one sends
	 * the flow to the restore check instead of a new purchase.
	 */
	private void provideBillingProcess() {
		// checkDuplicatePaymentId also records this id, so a second attempt with the same id goes
		// to restore.
		if(checkDuplicatePaymentId(mPaymentId)){
			DebugLog.e("PointPurchaseActivity2","Duplicate PaymentId");
			mMainHandler.sendEmptyMessage(SCENE_STATUS.CONNECT_CHECK_RESTORE.ordinal());
			return;
		}
		IDelegate<List<Purchase>> proc = new IDelegate<List<Purchase>>() {
			@Override
			public void process(List<Purchase> purchases) {
				// Any owned in-app purchase is restored first, and only an empty list goes on to
				// the purchase.
				if(purchases != null && !purchases.isEmpty()){
					mMainHandler.sendEmptyMessage(SCENE_STATUS.CONNECT_CHECK_RESTORE.ordinal());
				}else {
					querySkuDetails();
				}
			}
		};
		queryPurchaseList(proc);
	}

	/**
	 * Looks up the SkuDetails for mSku and starts the purchase only when an entry with exactly
	 * that sku comes back. Otherwise the service error dialog ends the shop.
	 */
	private void querySkuDetails() {
		// Only the one selected sku is queried.
		List<String> skuList = new ArrayList<>();
		skuList.add(mSku);
		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder()
				.setSkusList(skuList)
				.setType(BillingClient.SkuType.INAPP);
		mBillingClient.querySkuDetailsAsync(params.build(),
				new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult billingResult,
													 List<SkuDetails> skuDetailsList) {
						if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
								|| skuDetailsList == null) {
							popupServiceErrorDialog();
							return;
						}
						SkuDetails targetSkuDetails = null;
						for (SkuDetails details : skuDetailsList) {
							if (details.getSku().equals(mSku)) {
								targetSkuDetails = details;
								break;
							}
						}
						if (targetSkuDetails == null) {
							popupServiceErrorDialog();
							return;
						}
						startBillingProcess(targetSkuDetails);
					}
				});
	}

	/**
	 * Starts the Play purchase screen. Its outcome is reported to onPurchasesUpdated and not here.
	 */
	private void startBillingProcess(SkuDetails skuDetails) {
		// Launch Billing Process
		BillingFlowParams params = BillingFlowParams.newBuilder()
				.setObfuscatedAccountId(mPaymentId)
				.setSkuDetails(skuDetails)
				.build();
		// mPaymentId is attached as the account id of this purchase.
		try {
			BillingResult response = mBillingClient.launchBillingFlow(this, params);
			// Any non-OK launch result is thrown so that the shared catch shows the dialog. That
			// dialog's button ends the activity.
			if (response.getResponseCode() != BillingClient.BillingResponseCode.OK) {
				throw new Exception("ResponseCode is not OK : " + response.getResponseCode());
			}
			String packageName = this.getPackageName();
			// This log call passes no purchase token, so the log request carries no "finish" flag.
			sendConnectWritePaymentLog(packageName, mSku, mPaymentId);
		} catch (Exception e) {
			DebugLog.e("PointPurchaseActivity2", "startBillingProcess Exception e="+e);
			popupAlertDialog(null,
					mResources.getString(R.string.PointPurchase_dialog_fail_run_purchase_screen) ,
					mResources.getString(R.string.PointPurchase_dialog_button_Reference), null,
					SCENE_STATUS.FINISH, null );
		}
	}

	// Connectサーバーにポイントの追加をリクエスト
	private void connectAddWLPoint() {
		// POST API Urlを生成
		String postUrl = ApiUrlString.getPrefixApiUrl() + "InAppBillingForGoogleVer3";
		// Sends the stored purchase JSON and signature so the server can add the points. Every
		// failure offers Retry, which posts the same stored data again.
		DebugLog.d("PointPurchaseActivity2", "postUrl : " + postUrl);

		HttpHandler handler = new HttpHandler() {
			@Override
			public void onPostCompleted(String responseStr) {
				DebugLog.d("PointPurchaseActivity2", "postCompleted response : " + responseStr);
				if (responseStr == null || responseStr.equals("")) {
					popupAlertDialog(null,
							mResources.getString(R.string.PointPurchase_dialog_netError_CommonMessage),
							mResources.getString(R.string.PointPurchase_dialog_button_Retry),
							mResources.getString(R.string.PointPurchase_dialog_button_end),
							SCENE_STATUS.CONNECT_ADD_POINT, SCENE_STATUS.FINISH );
				} else {
					try {
						JSONObject json = new JSONObject(responseStr);
						// getString throws when a key is missing, so a reply without purchaseToken
						// or productTypeId goes to the catch and its retry dialog.
						if (json.getString("respondFlag").equals("1")) {
							// ユーザーに購入完了を通知
							json.getString("purchaseToken");
							String productTypeId = json.getString("productTypeId");
							// 用户付款成功后发送adjust记录
							sendPaymentKPI(responseStr);
							// The token is read from the purchase JSON's "token" key, falling back
							// to "purchaseToken".
							if (isConsumeItem(productTypeId)) {
								String token = mPurchaseJsonObj.optString("token", mPurchaseJsonObj.optString("purchaseToken"));
								consumeItem(token);
							}

							String msg = mResources.getString(R.string.PointPurchase_dialog_end_WLpointAdd_msg01);
							msg = msg + mItemName;
							// A normal purchase reloads the history, which then shows the list
							// again. A campaign purchase ends the activity.
							if(mCampaignPointProductCode == null) {
								popupAlertDialog(null,
										msg,
										mResources.getString(R.string.PointPurchase_dialog_end_WLpointAdd_button_OK), null,
										SCENE_STATUS.CONNECT_GET_PURCHASE_HISTORY, null );
							}else{
								popupAlertDialog(null,
										msg,
										mResources.getString(R.string.PointPurchase_dialog_end_WLpointAdd_button_OK), null,
										SCENE_STATUS.FINISH, null );
							}
						} else {
							// A respondFlag other than "1" shows the timeout message with Retry
							// and Quit.
							popupAlertDialog(null,
									mResources.getString(R.string.pointpurchaseTimeOut),
									mResources.getString(R.string.PointPurchase_dialog_button_Retry),
									mResources.getString(R.string.PointPurchase_dialog_button_end),
									SCENE_STATUS.CONNECT_ADD_POINT, SCENE_STATUS.FINISH );
						}
					} catch (JSONException e) {
						DebugLog.e("PointPurchaseActivity2", "exception in analyzing json str" + e);
						popupAlertDialog(null,
								mResources.getString(R.string.PointPurchase_dialog_netError_CommonMessage),
								mResources.getString(R.string.PointPurchase_dialog_button_Retry),
								mResources.getString(R.string.PointPurchase_dialog_button_end),
								SCENE_STATUS.CONNECT_ADD_POINT, SCENE_STATUS.FINISH );
					}
				}
			}

			@Override
			public void onPostFailed(String responseStr) {
				DebugLog.d("AccountActivity", "postFailed response : " + responseStr);
				popupAlertDialog(null,
						mResources.getString(R.string.PointPurchase_dialog_netError_CommonMessage),
						mResources.getString(R.string.PointPurchase_dialog_button_Retry),
						mResources.getString(R.string.PointPurchase_dialog_button_end),
						SCENE_STATUS.CONNECT_ADD_POINT, SCENE_STATUS.FINISH );
			}
		};
		HttpTask mail_add = new HttpTask(this, postUrl, handler);
		String signedData = mPurchaseData;
		String signature = mDataSignature;
		// The same encoding as in repeatRestore: Base64 for the data, the signature unchanged, and
		// "dummy" when the signature is null or empty.
		signedData = encodeBase64andURL(signedData, true, false);
		signature = encodeBase64andURL(signature, false, false);
		if (signature == null) { signature = ""; }
		if (signature.equals("")) {
			signature = "dummy";
		}
		DebugLog.d("PointPurchaseActivity2", "check SignedData -> " + mPurchaseData);
		DebugLog.d("PointPurchaseActivity2", "                 -> " + signedData);
		DebugLog.d("PointPurchaseActivity2", "check Signature -> " + mDataSignature);
		DebugLog.d("PointPurchaseActivity2", "                -> " + signature);
		mail_add.addPostParam("data", signedData);
		mail_add.addPostParam("signature", signature);
		mail_add.addPostParam("connectAppId", getConnectAppId());
		mail_add.addPostParam("connectSessionId", getConnectSessionId());
		mail_add.addPostParam("locale", Locale.getDefault().toString());
		mail_add.execute();
	}

	/**
	 * Logs a purchase that has only been started, without the finish flag.
	 */
	private void sendConnectWritePaymentLog(String packageName, String productCode, String paymentId) {
		sendConnectWritePaymentLog(packageName, productCode, paymentId, null);
	}

	/**
	 * Sends a payment log entry. A non-empty purchaseToken adds finish=1 and the token, which
	 * marks the purchase as consumed. The reply is only logged and never changes the scene.
	 */
	private void sendConnectWritePaymentLog(String packageName, String productCode, String paymentId, String purchaseToken) {
		String postUrl = ApiUrlString.getPrefixApiUrl() + "WritePaymentLog";
		HttpHandler handler = new HttpHandler() {

			@Override
			public void onPostCompleted(String responseStr) {
				// A reply without respondFlag throws a JSONException, which is caught and logged.
				if ( responseStr != null ) {
					try {
						final JSONObject jsonObj = new JSONObject(responseStr);
						DebugLog.d("EKO", "debug:send log="+jsonObj.getString("respondFlag"));
					} catch (JSONException ex) {
						DebugLog.e("PointPurchaseActivity2", "sendConnectWritePaymentLog onPostCompleted=" + ex.toString());
					}
				} else {
					DebugLog.e("PointPurchaseActivity2", "sendConnectWritePaymentLog response=null");
				}
			}

			@Override
			public void onPostFailed(String responseStr) {
				DebugLog.e("PointPurchaseActivity2", "sendConnectWritePaymentLog onPostFailed");
			}
		};

		HttpTask uploadTask = new HttpTask(this, postUrl, handler);
		uploadTask.addPostParam("connectAppId", getConnectAppId());
		uploadTask.addPostParam("connectSessionId", getConnectSessionId());
		uploadTask.addPostParam("packageName", packageName);
		uploadTask.addPostParam("productCode", productCode);
		uploadTask.addPostParam("paymentId", paymentId);
		if (purchaseToken != null && purchaseToken.length() != 0) {
			uploadTask.addPostParam("finish", "1");
			uploadTask.addPostParam("purchaseToken", purchaseToken);
		}
		uploadTask.execute();
	}

	private void finishActivity() {
		this.finish();
	}

	/**
	 * FINISH is the only button. Because FINISH skips the terminal check, this dialog can still
	 * close the activity.
	 */
	private void popupTerminalIllegalDialog(){
		popupAlertDialog(null,
				mResources.getString(R.string.PointPurchase_dialog_terminal_illegal),
				mResources.getString(R.string.PointPurchase_dialog_button_end), null,
				SCENE_STATUS.FINISH, null );
	}

	/**
	 * Shown when the billing client is missing or the sku lookup fails. Its only button ends the
	 * activity.
	 */
	private void popupServiceErrorDialog() {
		popupAlertDialog(null,
				mResources.getString(R.string.PointPurchase_dialog_fail_run_purchase_screen) ,
				mResources.getString(R.string.PointPurchase_dialog_button_end), null,
				SCENE_STATUS.FINISH, null );
	}

	/**
	 * The client is null after a failed setup or a disconnect.
	 */
	private boolean isServiceRunnable() {
		return mBillingClient != null;
	}

	// ========================================
	@Override
	public void onDestroy() {

		super.onDestroy();
		// The billing connection is ended and the web dialog released when the activity is
		// destroyed.
		if (mBillingClient != null) {
			mBillingClient.endConnection();
		}
		if (mCustomWebDialog != null) {
			mCustomWebDialog.closeWebDialog();
			mCustomWebDialog.destroy();
			mCustomWebDialog = null;
		}
	}


	/**
	 * One product row. sku holds the productCode, point the addPointTotal, pointFree the
	 * addPointFree, and price the price string from the server.
	 */
	private static class CatalogEntry {
		public String sku;
		public String name;
		public Managed managed;
		public String point;
		public String pointFree;
		public String price;
		public CatalogEntry(String sku, String name, String price, String point, String pointfree,
							Managed managed) {
			this.sku = sku;
			this.name = name;
			this.managed = managed;
			this.price = price;
			this.point = point;
			this.pointFree = pointfree;
		}
	}

	/**
	 * Built once by updateUI while it is null. Later reloads of mGetPointList in the same activity
	 * do not change these rows.
	 */
	private CatalogEntry[] CATALOG = null;

	/**
	 * Lists product names for a spinner and disables MANAGED entries whose sku is in the owned
	 * set.
	 */
	private static class CatalogAdapter extends ArrayAdapter<String> {
		private CatalogEntry[] mCatalog;
		private Set<String> mOwnedItems = new HashSet<>();

		public CatalogAdapter(Context ctx, CatalogEntry[] catalog) {
			super(ctx, android.R.layout.simple_spinner_item);
			mCatalog = catalog;
			// Names are added in catalog order, so an adapter position equals a CATALOG index.
			for (CatalogEntry entry : mCatalog) {
				add(entry.name);
			}
			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}

		/**
		 * The owned set is replaced, and notifyDataSetChanged redraws the enabled states.
		 */
		public void setOwnedItems(final Set<String> ownedItems) {
			mOwnedItems = ownedItems;
			notifyDataSetChanged();
		}

		/**
		 * Returning false makes list views ask isEnabled for each row.
		 */
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * Only a MANAGED entry that is already owned is disabled. updateUI builds every entry as
		 * UNMANAGED.
		 */
		public boolean isEnabled(final int position) {
			CatalogEntry entry = mCatalog[position];
			if (entry.managed == Managed.MANAGED && mOwnedItems.contains(entry.sku))
				return false;
			return true;
		}

		public View getDropDownView(final int position, final View convertView,
									final ViewGroup parent) {
			// Disabled rows are also drawn disabled in the dropdown.
			View view = super.getDropDownView(position, convertView, parent);
			view.setEnabled(isEnabled(position));
			return view;
		}
	}


	/**
	 * Only product type "2" is consumable. product_type must not be null, because equals is called
	 * on it.
	 */
	protected boolean isConsumeItem(String product_type){
		if (product_type.equals("2")) {
			return true;
		}
		return false;
	}

	/**
	 * Consumes the purchase asynchronously. On OK it sends the payment log with the finish flag,
	 * using the current mSku and mPaymentId and the token reported by the consume call.
	 */
	private void consumeItem(String purchaseToken) {
		ConsumeParams consumeParams = ConsumeParams.newBuilder()
				.setPurchaseToken(purchaseToken)
				.build();
		final String packageName = this.getPackageName();

		ConsumeResponseListener listener = new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult billingResult, String _purchaseToken) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					// 消費完了をサーバーに記録
					sendConnectWritePaymentLog(packageName, mSku, mPaymentId, _purchaseToken);
				}
			}
		};

		mBillingClient.consumeAsync(consumeParams, listener);
	}

	/**
	 * The app id comes from a string resource, so it is the same for every request.
	 */
	private String getConnectAppId() {
		return getString(R.string.connect_app_id);
	}

	private String getConnectSessionId() {
		return mConnectSessionId;
	}

	/**
	 * Turns the fetched catalog into CATALOG, then builds the list and the point header.
	 */
	private void updateUI() {
		DebugLog.d("PointPurchaseActivity2", "updateUI() start");

		if (CATALOG == null) {
			// With no products, a single row of empty strings is used, so the list still has one
			// entry. Its point, price and bonus then show as 0, "---" and 0.
			if (mPointListRespArrayLen > 0) {
				CATALOG = new CatalogEntry[mPointListRespArrayLen];
				for (int i = 0; i < mPointListRespArrayLen; i++) {
					// Uses columns 1 to 5 of row i; column 0, the type id, is not kept in the
					// entry.
					CATALOG[i] = new CatalogEntry(
							mGetPointList[(i * CATALOG_COLUMN_MAX) + 1],
							mGetPointList[(i * CATALOG_COLUMN_MAX) + 2],
							mGetPointList[(i * CATALOG_COLUMN_MAX) + 3],
							mGetPointList[(i * CATALOG_COLUMN_MAX) + 4],
							mGetPointList[(i * CATALOG_COLUMN_MAX) + 5],
							Managed.UNMANAGED);
				}
			} else {
				CATALOG = new CatalogEntry[]{
						new CatalogEntry( "", "", "", "", "", Managed.UNMANAGED),
				};
			}
		}
		setupWidgets();
		setup_player_points();
		// Set after the list is shown, so the agreement dialog is not asked again later in this
		// activity.
		mAcceptedAgreement = true;

	}

	// -----------------------------------------------------------------
	private TextView mSelection;

	// Layout widgets
	private Button mHistoryButton = null;
	private Button mAgreementButton = null;
	private Button mAttentionButton = null;
	private TextView mPlayerPointsTextView = null;
	private CatalogAdapter mCatalogAdapter = null;
	private TextView mPurchaseHistoryTextView = null;

	/**
	 * A null intent is logged and leaves every extra-based field null.
	 */
	private void loadExtrasParam(Intent intent) {
		if (intent == null) {
			DebugLog.e("PointPurchaseActivity2", "error: intent null");
			return;
		}
		Bundle extras = intent.getExtras();
		DebugLog.d("PointPurchaseActivity2", "extras="+extras);
		if (extras != null) {
			mConnectSessionId = extras.getString("connectBtoASessionId");
			mPointPurchaseJumpNo = extras.getString("connectBtoPJumpNo");
			mCampaignPointProductCode = extras.getString("PRODUCT_CODE");
			// An empty product code is treated the same as no code, so the campaign path stays
			// off.
			if (mCampaignPointProductCode == null || mCampaignPointProductCode.isEmpty()) {
				mCampaignPointProductCode = null;
			}
		}
	}

	/**
	 * With base64 true, the UTF-8 bytes are Base64 encoded, so "abc" becomes "YWJj". With
	 * urlencode true, the result is then URL encoded. With both false the input is returned
	 * unchanged, null included. A null input with base64 true throws a NullPointerException, which
	 * is not caught here.
	 */
	private String encodeBase64andURL(String data, boolean base64, boolean urlencode) {
		try {
			if (base64) {
				data = Base64.encodeBytes(data.getBytes("utf-8"));
			}
			if (urlencode) {
				data = URLEncoder.encode(data, "utf-8");
			}
		} catch (UnsupportedEncodingException e) {
			return data;
		}
		return data;
	}

	/**
	 * Forms two file paths from the stored byte strings and returns true if either file can be
	 * opened for reading. Any exception, such as the file not existing, counts as not found for
	 * that path. It keeps no state and runs before every scene except FINISH.
	 */
	public static boolean checkTerminalIllegal(){
		boolean result = false;

		// each byte of the stored path is shifted down by one before use
		byte[] name = "0tztufn0ycjo0tv".getBytes();
		for(int i=0;i<name.length;i++){
			name[i]--;
		}
		String filename = new String(name);
		File f = new File(filename);
		try {
			InputStream in = new FileInputStream(f);
			// The stream is only opened to test access and is closed at once.
			in.close();
			result = true;
		} catch (Exception e) {
		}

		name = "0tztufn0cjo0tv".getBytes();
		for(int i=0;i<name.length;i++){
			name[i]--;
		}
		filename = new String(name);
		f = new File(filename);
		try {
			InputStream in = new FileInputStream(f);
			in.close();
			result = true;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Returns true only when str equals the last recorded id. Otherwise str becomes the recorded
	 * id. For example, "A" then "A" gives false then true, while "A", "B", "A" gives false each
	 * time. Once an id is recorded, str must not be null.
	 */
	private boolean checkDuplicatePaymentId(String str){
		boolean result = false;
		if(mOldPaymentId != null && str.equals(mOldPaymentId)){
			result = true;
		}else{
			mOldPaymentId = str;
		}
		return result;
	}

	// ◇--------------------------------------------
	private void setupWidgets() {
		// The spinner adapter is rebuilt each time from the same CATALOG.
		mCatalogAdapter = new CatalogAdapter(this, CATALOG);
		// ------------------------------------------------------

		if( mSelectedItemPosition != -1 ) {
			// A position restored from saved state is applied once through onItemSelected and then
			// cleared.
			onItemSelected(null, null, mSelectedItemPosition, -1);
			mSelectedItemPosition = -1;
		}

		mHistoryButton = (Button)findViewById(R.id.purchase_button_history);
		mHistoryButton.setOnClickListener(this);
		mAgreementButton = (Button)findViewById(R.id.purchase_button_agreement);
		mAgreementButton.setOnClickListener(this);
		mAttentionButton = (Button)findViewById(R.id.purchase_button_attention);
		mAttentionButton.setOnClickListener(this);

		// 通貨フォーマットの選択
		NumberFormat format = NumberFormat.getCurrencyInstance();
		String currencyCode = "";
		try {
			// The currency of the default locale's currency format. If it cannot be found,
			// currencyCode stays "".
			currencyCode = format.getCurrency().getCurrencyCode().toUpperCase();
		} catch (Exception ex) {}

		// オファーごとのポイント追加量・価格・通貨・ボーナス付加数を取得
		List<Map<String,Object>> catalogDatas = new ArrayList<Map<String,Object>>();
		for (int i=0; i < CATALOG.length; i++) {
		Map<String,Object> data = new HashMap<String, Object>();
			// Point
			int point = 0;
			if (CATALOG[i].point != null && CATALOG[i].point.length() != 0) {
				// An empty or non-numeric point value shows as 0.
				try { point = Integer.parseInt(CATALOG[i].point); } catch (Exception ex) {}
			}
			data.put("point", String.valueOf(point));
			// Price
			int price = 0;
			if (CATALOG[i].price != null && CATALOG[i].price.length() != 0) {
				try { price = Integer.parseInt(CATALOG[i].price); } catch (Exception ex) {}
			}
			// A non-positive or non-numeric price shows as "---".
			if (price <= 0) {
				data.put("price", "---");
			} else {
				try {
					// Only JPY prices are formatted, with grouping and no fraction digits, so 1200
					// shows as 1,200 with the currency symbol. Any other currency shows "---".
					if( currencyCode.equals("JPY") ) {
						format.setGroupingUsed(true); // 有効桁毎“,”区切り
						format.setMinimumFractionDigits(0);
						data.put("price", format.format(price));
					} else {
						data.put("price", "---");
					}
				} catch (Exception ex) {
					data.put("price", "---");
				}
			}
			// Currency
			data.put("currency", currencyCode);
			// PointFree
			int pointfree = 0;
			if (CATALOG[i].pointFree != null && CATALOG[i].pointFree.length() != 0) {
				try { pointfree = Integer.parseInt(CATALOG[i].pointFree); } catch (Exception ex) {}
			}
			// The map keys point, price and bonus are bound to the row views below. currency is
			// stored in the map but is not one of the bound keys.
			data.put("bonus", String.valueOf(pointfree));
			catalogDatas.add(data);
		}
		PointPurchaseListView adapter = new PointPurchaseListView(this,
				catalogDatas, R.layout.purchase_listview,
				new String[]{"point", "price", "bonus"},
				new int[]{R.id.purchase_point, R.id.purchase_price, R.id.purchase_bonus});

		final ListView itemListView = ((ListView)findViewById(R.id.purchase_listview));
		itemListView.setAdapter(adapter);
		itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				// Taps are ignored while a campaign purchase is pending.
				if( mCampaignPointIndex == -1) {
					mItemName = CATALOG[index].name;
					mSku = CATALOG[index].sku;
					// Row index equals CATALOG index, so the same index selects the productCode
					// column in connectOrderPaymentId.
					m_selected_item_pos = index;
					mMainHandler.sendEmptyMessage(SCENE_STATUS.CONNECT_ORDER_PAYMENT_ID.ordinal());
					// Records an Adjust event when a product is tapped.
					BrowserActivity.sendAdjustEvent("85p9de");
				}
			}
		});

		// Starts the campaign purchase without a tap. The index is then reset, so it starts at
		// most once per list load.
		if( mCampaignPointIndex != -1 ) {
			if(mCampaignPointProductCode != null){
				mItemName = CATALOG[mCampaignPointIndex].name;
				mSku = CATALOG[mCampaignPointIndex].sku;
				m_selected_item_pos = mCampaignPointIndex;
				mMainHandler.sendEmptyMessage(SCENE_STATUS.CONNECT_ORDER_PAYMENT_ID.ordinal());
			}
			mCampaignPointIndex = -1;
		}
	}

	private void setup_player_points() {
		// The balance is set as the header text only when it is known. At -1 the header keeps its
		// previous text.
		if (mNowPoint != -1) {
	        mPlayerPointsTextView = (TextView)findViewById(R.id.purchase_header_point);
	        SpannableStringBuilder sb = new SpannableStringBuilder();
	        sb.append(Html.fromHtml(mNowPoint + ""));
	        mPlayerPointsTextView.setText(sb);
		} else {
			DebugLog.w("PointPurchaseActivity2", "player point is not known yet");
		}
	}

	// ---------------------------------------------
	// Logic

	@Override
	public void onClick(final View view) {

		if (view == mHistoryButton) {
			// The history dialog's OK button posts CONNECT_GET_ITEMLIST, which reloads the catalog
			// and the history before the list is shown again.
			popupAlertDialog(
					mResources.getString(R.string.recent_transactions),
					mPurchaseHistory,
					"OK", null,
					SCENE_STATUS.CONNECT_GET_ITEMLIST, null);
		} else if (view == mAgreementButton) {
			// The agreement URL is chosen from the URL table by the current urlBase.
			String url = UrlString.URL_AGREEMENT[UrlString.urlBase];
			mCustomWebDialog.startPopup(url, "");
		} else if (view == mAttentionButton) {
			popupAlertDialog(null,
					mResources.getString(R.string.attention),
					"OK", null,
					SCENE_STATUS.CONNECT_GET_ITEMLIST, null);
		}
	}

	/**
	 * setupWidgets calls this with null adapter and view. position must be a valid CATALOG index.
	 */
	public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
		mItemName = CATALOG[position].name;
		mSku = CATALOG[position].sku;
		m_selected_item_pos = position;
	}

	public void onNothingSelected(AdapterView<?> adapter) {
	}

    public void sendPaymentKPI(String response){
		// Revenue is only reported when urlBase is the real server and Adjust is enabled in
		// ProjectConfig.
		if(UrlString.urlBase != UrlString.URL_BASE_REAL){
			return;
		}
    	if(ProjectConfig.ENABLE_ADJUST){
			// A new thread is started for each report. The result is sent by a later SkuDetails
			// callback.
			Thread thread = new Thread(new Runnable() {
		    	@Override
		        public void run() {
		        	adjustPayment(response);
		        }
			});
			thread.start();
    	}
	}

	// アジャスト決済分析
    private void adjustPayment(String response){
    	try{
			// The server reply must contain productId. Without it, getString throws and the outer
			// catch only logs the error.
			JSONObject jsonObj = new JSONObject(response);
			final String productId = jsonObj.getString("productId");
			List<String> skuList = new ArrayList<> ();
			skuList.add(productId);
			SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
			builder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
			SkuDetailsResponseListener listener = new SkuDetailsResponseListener()
			{
				public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
				{
					if ((billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) || (skuDetailsList == null)) {
						return;
					}
					for (SkuDetails skuDetails: skuDetailsList)
					{
						try {
							JSONObject object = new JSONObject(skuDetails.getOriginalJson());
							if(object.getString("productId").equals(productId)){
								String currency = object.getString("price_currency_code");//Currency
								// price_amount_micros is divided by one million and rounded to a
								// whole unit. For example, 480000000 gives 480, and 1234560000
								// gives 1234.56, rounded to 1235.
								float price = Math.round(Float.parseFloat(object.getString("price_amount_micros")) / 1000000f);

								//EventToken
								String eventToken ="g7pdrn";
								//adjustにpaymentを通知
								AdjustEvent adjust = new AdjustEvent(eventToken);
								// The revenue is reported with the currency code from the same sku
								// entry.
								adjust.setRevenue(price, currency);
								Adjust.trackEvent(adjust);
							}
						} catch (JSONException e) {
							DebugLog.e("PointPurchaseActivity2","adjustPayment:"+e.toString());
						}
					}
				}
			};
			mBillingClient.querySkuDetailsAsync(builder.build(), listener);
		}catch(Exception e){
			DebugLog.e("PointPurchaseActivity2","adjustPayment:"+e.toString());
		}
    }

}
