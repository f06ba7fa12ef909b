/*
 * Holds the connect payment server base URLs, API names, request and response parameter names and
 * status code values as constants, and builds the query strings sent to those APIs.
 * getPrefixApiUrl picks the base URL by UrlString.urlBase. createRequestParam joins a parameter
 * map into a key-sorted "key=value&..." string and, when a debug flag is set, appends
 * isDebugError=1 once and then clears that flag. The flags live in the static flagDebugAPI map,
 * which the checkboxes built by setDebugCheckBox write to and clearFlagDebugCheckBox resets.
 * setDebugCheckBox must run before clearFlagDebugCheckBox, because the latter finds the boxes by
 * the ids the former assigns.
 */
package jp.co.bririnix.android.connect.pointpurchase_v3;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.R;
import jp.co.bririnix.android.connect.UrlString;

/**
 * ポイント決済で使用しているURLをまとめたクラス
 *
 */
public class ApiUrlString {

	/////////////////////////////////////////////////////////
	// for Connect Server
	// ＆以降を変数とした文字列に
	/////////////////////////////////////////////////////////

    public static final String[] URL_CONNECT_API = {
		"https://pay.service.example/payment/index.php?branchId=Api&leafId=",				/* 本番環境 */
		"",
		"https://dev.service.example/payment/index.php?branchId=Api&leafId="		/* 顧客視点 開発/デバッグ環境 */
    };
	
	/**
	 * The returned prefix ends in "leafId=", so appending one of the API name constants below,
	 * such as GetPointList, completes the request URL. UrlString.urlBase indexes the array
	 * directly, so a value outside 0 to 2 throws ArrayIndexOutOfBoundsException.
	 */
	public static String getPrefixApiUrl(){										/* API共通部分のURL取得 */
		DebugLog.d("ApiUrlString_getPrefixApiUrl", 
				"url=" + URL_CONNECT_API[UrlString.urlBase]);
		return URL_CONNECT_API[UrlString.urlBase];		
	}
		
	// API名
	public static final String API_GET_POINT_LIST							= "GetPointList";
	/**
	 * The V3 names are separate keys, so flagDebugAPI has no entries for GetItemList or
	 * NewInitBuyHistory and createRequestParam never adds the debug error for them.
	 */
	public static final String API_GET_POINT_LIST_V3						= "GetItemList";		// V3
	public static final String API_ADD_POINTS								= "AddPoints";
	public static final String API_ADD_POINTS_WITH_VALIDATE					= "AddPointsWithValidate";
	public static final String API_DEC_POINTS								= "DecPoints";
	public static final String API_GET_BUY_HISTORY_LIST						= "GetBuyHistryList";
	public static final String API_SET_ORDER_ID							= "SetOrderId";
	public static final String API_INIT_BUY_HISTORY							= "InitBuyHistory";
	public static final String API_INIT_BUY_HISTORY_V3						= "NewInitBuyHistory";	// V3
	public static final String API_CHANGE_BUY_HISTORY						= "ChangeBuyHistory";
	public static final String API_WRITE_PAYMENT_LOG						= "WritePaymentLog";
	public static final String API_ACCESS_STAMP								= "AccessStamp";
	public static final String API_GET_BUYHISTORY_FROM_OID					= "GetBuyHistryFromOid";
	public static final String API_GET_ALL_POINTS							= "GetAllPoints";
	public static final String API_RESTORE_FOR_GOOGLE_V3					= "restoreForGoogleVer3";				// リストア処理用
	public static final String API_IN_APP_BILLING_V3						= "InAppBillingForGoogleVer3";

	//////////////////////////////////////////////////////
	// request パラメータ名
	//////////////////////////////////////////////////////
	public static final String REQUEST_PARAM_PRODUCT_TYPE_ID			= "productTypeId";
	public static final String REQUEST_PARAM_CONNECT_SESSION_ID			= "connectSessionId";
	public static final String REQUEST_PARAM_CONNECT_APP_ID				= "connectAppId";
	public static final String REQUEST_PARAM_DATA						= "data";
	public static final String REQUEST_PARAM_SIGNATURE					= "signature";
	public static final String REQUEST_PARAM_NUM						= "num";
	public static final String REQUEST_PARAM_JUMP_NO					= "jump_no";
	public static final String REQUEST_PARAM_START_DATE					= "startDate";
	public static final String REQUEST_PARAM_END_DATE					= "endDate";
	public static final String REQUEST_PARAM_LOCALE						= "locale";
	public static final String REQUEST_PARAM_OFFSET						= "offset";
	public static final String REQUEST_PARAM_PURCHASE_TOKEN				= "purchaseToken";
	public static final String REQUEST_PARAM_ORDER_ID					= "orderId";
	public static final String REQUEST_PARAM_PURCHASE_FINISH			= "finish";
	public static final String REQUEST_PARAM_PRODUCT_CODE				= "productCode";
	public static final String REQUEST_PARAM_PAYMENT_TYPE				= "paymentType";
	public static final String REQUEST_PARAM_PAYMENT_ID					= "paymentId";
	public static final String REQUEST_PARAM_STATUS_ID					= "statusId";
	/**
	 * Unlike the names around it, this is a value to pass under productTypeId, not a parameter
	 * name.
	 */
	public static final String REQUEST_PARAM_PRODUCT_TYPE_ID_POINT		= "2";		/* 購入テーブル上のポイント購入id */

	
	//////////////////////////////////////////////////////
	// response パラメータ名
	//////////////////////////////////////////////////////
	
	// 共通
	public static final String RESPONSE_PARAM_RESPOND_FLAG				= "respondFlag";	/* 結果応答フラグ パラメータ名 */
	/**
	 * respondFlag carries "0" or "1", compared as strings rather than parsed numbers.
	 */
	public static final String		RESPONSE_VALUE_RESPOND_FLAG_NG		= "0";					/* 結果応答フラグ NG 値 */
	public static final String		RESPONSE_VALUE_RESPOND_FLAG_OK		= "1";					/* 結果応答フラグ OK 値 */
	public static final String RESPONSE_PARAM_ERROR_CODE				= "errorCode";
	/**
	 * Values of errorCode, numbered 1 to 6 as strings.
	 */
	public static final String		RESPONSE_VALUE_ERRCODE_BAD_PARAM				= "1";
	public static final String		RESPONSE_VALUE_ERRCODE_DB_ERR					= "2";
	public static final String		RESPONSE_VALUE_ERRCODE_CONNECT_SESSION_ERR		= "3";
	public static final String		RESPONSE_VALUE_ERRCODE_API_RETURN_NUM_ERR		= "4";
	public static final String		RESPONSE_VALUE_ERRCODE_SIGNATURE_VERIFY_ERR		= "5";
	public static final String		RESPONSE_VALUE_ERRCODE_NONCE_VERIFY_ERR			= "6";
	public static final String RESPONSE_PARAM_NONCE						= "nonce";
	public static final String RESPONSE_PARAM_STATUS_ID					= "statusId";
	/**
	 * Together with the InitBuyHistory and SetOrderId groups below, the statusId values run "1" to
	 * "10", and flagDebugAPI uses these same strings as keys.
	 */
	public static final String		RESPONSE_VALUE_STATUSID_AFTER_SETTLEMENT_COMP_ERR			= "4";
	
	// GetPointList API
	public static final String RESPONSE_PARAM_PRODUCT_TYPE_ID			= "productTypeId";
	public static final String RESPONSE_PARAM_PRODUCT_DATA				= "productData";
	public static final String RESPONSE_PARAM_PRODUCT_CODE				= "productCode";
	public static final String RESPONSE_PARAM_PRODUCT_NAME				= "productName";
	public static final String RESPONSE_PARAM_PRODUCT_PRICE				= "productPrice";
	
	// GetBuyHistryList API
	public static final String RESPONSE_PARAM_PAYMENT_DATA				= "paymentData";
	public static final String RESPONSE_PARAM_PAYMENT_ID				= "paymentId";
	
	//////////////////////////////////////////////////////////////
	// InitBuyHistory API
	//////////////////////////////////////////////////////////////
	public static final String		RESPONSE_VALUE_STATUSID_SETTLEMENT_START		= "1";
	public static final String		RESPONSE_VALUE_STATUSID_BEFORE_GOOGLE_SETTLEMENT_COMP_ERR		= "2";
	public static final String		RESPONSE_VALUE_STATUSID_GOOGLE_SETTLEMENT_START					= "3";
	// SetOrderID API
	public static final String		RESPONSE_VALUE_STATUSID_GOOGLE_SETTLEMENT_COMP					= "5";
	public static final String		RESPONSE_VALUE_STATUSID_GRANT_POINT_START						= "6";
	public static final String		RESPONSE_VALUE_STATUSID_GRANT_POINT_ERR							= "7";
	public static final String		RESPONSE_VALUE_STATUSID_GRANT_POINT_COMP						= "8";
	public static final String		RESPONSE_VALUE_STATUSID_GOOGLE_SETTLEMENT_REPORT_ERR			= "9";
	public static final String		RESPONSE_VALUE_STATUSID_GOOGLE_ORDERID_REGISTER_ERR				= "10";
	
	/**
	 * Used as parameter names in responses.
	 */
	public static final String RESPONSE_PARAM_CREATE_DATE				= "createDate";
	public static final String RESPONSE_PARAM_PAYMENT_SALVAGE_DATA		= "paymentDataSalvage";
	
	public static final String RESPONSE_PARAM_ORDER_ID					= "orderId";
	
	public static final String RESPONSE_PARAM_PURCHASE_TOKEN			= "purchaseToken";
	
	public static final String RESPONSE_PARAM_POINT_INFO				= "pointInfo";
	
	// PointInfo API
	public static final String RESPONSE_PARAM_NOW_POINTS				= "nowPoints";
	public static final String RESPONSE_PARAM_ADD_POINTS				= "addPoints";
	public static final String RESPONSE_PARAM_ADD_POINT					= "addPoint";
	public static final String RESPONSE_PARAM_ADD_POINT_FREE			= "addPointFree";
	public static final String RESPONSE_PARAM_ADD_POINT_TOTAL			= "addPointTotal";
	
	
	
	//////////////////////////////////////////////////////////////
	// response パラメータ名（課金結果用）
	//////////////////////////////////////////////////////////////
	public static final String RESPONSE_ANDROIDMARKET_PARAM_NONCE			= "nonce";
	public static final String RESPONSE_ANDROIDMARKET_PARAM_ORDERS			= "orders";
	public static final String RESPONSE_ANDROIDMARKET_PARAM_NOTIFICATIONID	= "notificationId";
	public static final String RESPONSE_ANDROIDMARKET_PARAM_DEVELOPERPAYLOAD = "developerPayload";
	public static final String RESPONSE_ANDROIDMARKET_PARAM_PACKAGENAME		= "packageName";
	public static final String RESPONSE_ANDROIDMARKET_PARAM_PRODUCTID		= "productId";
	public static final String RESPONSE_ANDROIDMARKET_PARAM_ORDERID			= "orderId";
	public static final String RESPONSE_ANDROIDMARKET_PARAM_PURCHASESTATE	= "purchaseState";
	public static final String RESPONSE_ANDROIDMARKET_PARAM_PURCHASETIME	= "purchaseTime";
	
	

	
	
	//////////////////////////////////////////////////////
	// デバッグ用パラメータ
	//////////////////////////////////////////////////////
	public static final boolean flagDebugAPIOneShot = true;
	/**
	 * Keys mix API names and statusId strings; the two sets cannot collide because every statusId
	 * key is all digits. A true value makes the next matching createRequestParam call add
	 * isDebugError=1. Only keys present here, or added later by a checkbox click, are checked at
	 * all.
	 */
	public static HashMap<String, Boolean> flagDebugAPI = 
		new HashMap<String, Boolean>() {
			private static final long serialVersionUID = 1L;
			{
				put(API_GET_POINT_LIST,					false);
				put(API_ADD_POINTS,						false);
				put(API_ADD_POINTS_WITH_VALIDATE,		false);
				put(API_DEC_POINTS,						false);
				put(API_GET_BUY_HISTORY_LIST,			false);
				put(API_INIT_BUY_HISTORY,				false);
				put(API_SET_ORDER_ID,					false);
				/* 以下は、ChangeBuyHistory用なので、statusId増やす場合増やすこと */
				put(RESPONSE_VALUE_STATUSID_SETTLEMENT_START,					false);	// 1
				put(RESPONSE_VALUE_STATUSID_AFTER_SETTLEMENT_COMP_ERR,			false);	// 4
				put(RESPONSE_VALUE_STATUSID_BEFORE_GOOGLE_SETTLEMENT_COMP_ERR,	false);	// 2
				put(RESPONSE_VALUE_STATUSID_GOOGLE_SETTLEMENT_START,			false);	// 3
				put(RESPONSE_VALUE_STATUSID_GOOGLE_SETTLEMENT_COMP,				false);	// 5
				put(RESPONSE_VALUE_STATUSID_GRANT_POINT_START,					false);	// 6
				put(RESPONSE_VALUE_STATUSID_GRANT_POINT_ERR,					false);	// 7
				put(RESPONSE_VALUE_STATUSID_GRANT_POINT_COMP,					false);	// 8
				put(RESPONSE_VALUE_STATUSID_GOOGLE_SETTLEMENT_REPORT_ERR,		false);	// 9
			}
		};
   	/* 実際のConnectのAPI名とは何の関係もなく、表示用の文字列(書きやすさ、読みやすさ重視) */
	private final static String[] debugConnectName = 
		{
			"GetPointList",
			"AddPoints",
			"AddPointsWithValidate",
			"DecPoints",
			"GetBuyHistryList",
			"InitBuyHistory",
			"ChangeBuyHistory1",
			"ChangeBuyHistory2",
			"ChangeBuyHistory3",
			"ChangeBuyHistory4",
			"ChangeBuyHistory5",
			"ChangeBuyHistory6",
			"ChangeBuyHistory7",
			"ChangeBuyHistory8",
			"ChangeBuyHistory9",
			"ChangeBuyHistory10",
			"SetOrderId"
		};
	/* 上はConnectのAPI名／下はstatusIdなのでここの文字コードをmapで変換してやる必要あり */
	private static HashMap<String, String> stringConnectID = 
		new HashMap<String, String>() {

			private static final long serialVersionUID = 1L;

			{	
				// Maps each checkbox label, at the same index as in debugConnectName, to the key
				// used in flagDebugAPI. For example, "ChangeBuyHistory4" maps to statusId "4".
				put(debugConnectName[0], API_GET_POINT_LIST); 
				put(debugConnectName[1], API_ADD_POINTS); 
				put(debugConnectName[2], API_ADD_POINTS_WITH_VALIDATE);
				put(debugConnectName[3], API_DEC_POINTS); 
				put(debugConnectName[4], API_GET_BUY_HISTORY_LIST); 
				put(debugConnectName[5], API_INIT_BUY_HISTORY); 
				// Entries from index 6 to 15 carry statusId values 1 to 10, because the
				// ChangeBuyHistory flags are keyed by the statusId sent with the request.
				put(debugConnectName[6], "1");		// ここから下は全部statusId			
				put(debugConnectName[7], "2"); 
				put(debugConnectName[8], "3");
				put(debugConnectName[9], "4");
				put(debugConnectName[10], "5");
				put(debugConnectName[11], "6");
				put(debugConnectName[12], "7"); 
				put(debugConnectName[13], "8"); 
				put(debugConnectName[14], "9"); 
				put(debugConnectName[15], "10"); 
				put(debugConnectName[16], API_SET_ORDER_ID); 
			}
	};
	
	/* 
	 * debugチェックBox用
	 */
	public static void setDebugCheckBox(Activity activity, LinearLayout llt) {
		// Builds one checkbox row per entry of debugConnectName and appends each to llt.
		LayoutInflater inf = 
				(LayoutInflater) activity.getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);		
        for (int i=0; i<debugConnectName.length; i++) {
        	LinearLayout check_ll = (LinearLayout)inf.inflate(R.layout.checkbox, null);
            CheckBox checkBox = (CheckBox)check_ll.findViewById(R.id.debugCheckBox);	
            checkBox.setText(debugConnectName[i]);
            checkBox.setChecked(false);
            // A fixed id derived from the index lets clearFlagDebugCheckBox find the box again.
            // For example, i=3 gives 0x4003 (16387).
            checkBox.setId(i + 0x00004000);
            checkBox.setOnClickListener(new View.OnClickListener(){
      			@Override
      			public void onClick(View v) {
      				CheckBox cb = (CheckBox)v;
      				String cs = (String)cb.getText();
      				// The label text is the map key, so a box's text must match its
      				// debugConnectName entry for the lookup to find the flag key.
      				String connectID = stringConnectID.get(cs);
      				// Clicking a box both checks and unchecks: the flag follows the box's checked
      				// state.
      				flagDebugAPI.put(connectID, cb.isChecked());
      				DebugLog.d("ichi_DEBUGFLG", "debug flag set " + connectID + ":" + String.valueOf(flagDebugAPI.get(connectID)));
      			}              	          		                  
            });
            llt.addView(check_ll);				
        }
        // Unchecks the boxes just added without touching flagDebugAPI, so flags set earlier stay
        // in force even though their boxes show unchecked.
        clearFlagDebugCheckBox(llt, false);
	}
	/* 初期状態に戻すときに使う */
	public static void clearFlagDebugCheckBox(LinearLayout llt, boolean clearMap) {
		// clearMap=true also resets every flag reached through stringConnectID to false;
		// clearMap=false only unchecks the boxes.
		DebugLog.d("ichi_DEBUGFLG", "clearFlagDebugCheckBox");
		for(int i = 0; i < debugConnectName.length; i++) {
			if(clearMap) {
				String connectId = stringConnectID.get(debugConnectName[i]);
				flagDebugAPI.put(connectId, false);
			}
			// Relies on setDebugCheckBox having added boxes with ids 0x4000 upward to this same
			// layout; otherwise findViewById returns null and setChecked throws.
			CheckBox checkBox = (CheckBox)llt.findViewById(i + 0x00004000);	
        	checkBox.setChecked(false);
		}
	}


	// requestParam文字列の作成
	public static String createRequestParam(HashMap<String, String> map, String apiName) {
		
		// The map is sorted by key and each entry is written as key=value with "&" between
		// entries. For example, {num=5, locale=ja} gives "locale=ja&num=5", and an empty map gives
		// "".
		String paramString = "";
		String statusId = null;
		int count = 0;
		
    	// キー順にソート
    	Map<String, String> treeMap = new TreeMap<String, String>(map);
    	Iterator<Map.Entry<String, String>> it = treeMap.entrySet().iterator();
    	
    	while (it.hasNext()) {
    		Map.Entry<String, String> entry = it.next();
    		
    		// paramName
    		paramString += entry.getKey();					// get key
    		paramString += "=";
    		paramString += entry.getValue();				// get value    	
    		
    		// for statusID(ChangeBuyHistory用デバッグ処理)
    		if(RESPONSE_PARAM_STATUS_ID.equals(entry.getKey())) {
    			statusId = entry.getValue();
    		}
    		// count is the index of the current entry, so no "&" follows the last one. With three
    		// entries, "&" is added after indexes 0 and 1 only.
    		if(count < map.size() - 1) {
    			paramString += "&";
    		}
        	count++;
    	}
    	
    	// A null apiName skips all debug handling and returns the plain parameter string.
    	if(apiName != null) {
    		Boolean resultFlag = false;
    		// For ChangeBuyHistory, the flag is looked up by the statusId taken from the
    		// parameters. If there is no statusId parameter, statusId stays null, containsKey is
    		// false and nothing is added.
    		if(API_CHANGE_BUY_HISTORY.equals(apiName)) {
    			DebugLog.d("ichi_DEBUGFLG", "debug flag set 00 " + apiName + statusId);
    			if(flagDebugAPI.containsKey(statusId)) {
	    			DebugLog.d("ichi_DEBUGFLG", "debug flag set 01 " + apiName + ":" + statusId);
	    			if(flagDebugAPI.get(statusId)) {
	    				DebugLog.d("ichi_DEBUGFLG", "debug flag set 02 " + apiName + ":" + statusId);
	    				paramString += "&isDebugError=1";
	    				// Resetting the flag makes the injected error one-shot: only the next
	    				// request for that key carries isDebugError=1.
	    				flagDebugAPI.put(statusId, resultFlag);
	    			}
    			}
    		}
    		else if(flagDebugAPI.containsKey(apiName)) {
    			// Any other API name is looked up directly; names without an entry, including the
    			// V3 names, are sent unchanged.
    			if(flagDebugAPI.get(apiName)) {
    				DebugLog.d("ichi_DEBUGFLG", "debug flag set " + apiName);
    				paramString += "&isDebugError=1";
    				flagDebugAPI.put(apiName, resultFlag);
    			}
    		}
    	}
    	
    	DebugLog.d("ApiUrlString_createApiUrlParam", "requestParam : " + paramString);
    	DebugLog.d("ichi_DEBUGFLG", "requestParam : " + paramString);
		return paramString;
	}
	
}
