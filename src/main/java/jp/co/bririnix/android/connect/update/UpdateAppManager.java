/*
 * Runs a polled state machine that checks whether the installed app's version matches the one a
 * server publishes, and leads the user through retry, error and update dialogs. The caller gets
 * the shared instance with getInstance, calls init once with the activity, the version URL and an
 * asset file name, then calls update repeatedly until it returns FINISH or FINISH_APPLI. Each
 * update call runs one scene: NetManager fetches a newline-separated response, readLocalVersion
 * reads the local version from assets, checkVersion compares the two, and updateApp opens the
 * store page. Dialogs are shown by posting event ordinals to a Handler that drives DialogEx, while
 * update polls DialogEx to learn when a dialog has closed and which button was pressed.
 */
package jp.co.bririnix.android.connect.update;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.util.Locale;

import jp.co.bririnix.android.connect.AppliActivity;
import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.DialogEx;
import jp.co.bririnix.android.connect.R;
import jp.co.bririnix.android.connect.net.JSONParam;
import jp.co.bririnix.android.connect.net.NetManager;

import org.json.JSONObject;

/**
 * アプリアップデート機能を提供するクラス.
 */
public class UpdateAppManager {

    /**
     * インスタンス保持用
     */
    private static UpdateAppManager instance;

	/**
	 * AppliActivityのインスタンス保持用.
	 */
	private static AppliActivity appActivityInstance;
    
	/**
	 * DialogEx
	 */
	private DialogEx dialogEx;

	/**
	 * ダイアログ状態管理の為のHandler。
	 */
	private Handler dialogExHandler;
    
	/**
	 * 初期化済み判定用フラグ.
	 */
	private boolean isInit;

	/**
	 * Result codes of checkVersion; update tells them apart only by equality, so only their being
	 * distinct matters here.
	 */
	public final int UPDATE_APP_STATE_OK = 69632;
	public final int UPDATE_APP_STATE_NG = 69633;
	public final int UPDATE_APP_STATE_LOCAL_APP_FORMAT_ERROR = 69634;
	public final int UPDATE_APP_STATE_SERVER_APP_FORMAT_ERROR = 69635;

	// VersionInfoファイルを呼び出すURL
	private String versionInfoUrl = "";
	
	// ローカルにあるアプリバージョンファイルの名前.
	private String localVersionFilename = "";

	// アプリのバージョン
	private String localMajorVer = "";
	private String localMinorVer = "";
	
	// 各シーンのステータス.
	private SceneStatus scene = SceneStatus.INIT;
	/**
	 * The scene that update switches to once the current call's branch has finished; changeScene
	 * writes only this field.
	 */
	private SceneStatus nextScene = SceneStatus.INIT;
	/**
	 * Each state is handled by one branch of update; the *_WAIT states poll NetManager or DialogEx
	 * and keep the scene until something has happened.
	 */
	private static enum SceneStatus {
		// 初期化。
		INIT,
		// serverアプリのversionファイルと通信。
		COMMUNICATE_VERSION_FILE,
		COMMUNICATE_VERSION_FILE_WAIT,
		// バージョンを判定する。
		CHECK_VERSION,
		// 再通信の確認ダイアログの表示。
		DISPLAY_RECOMMUNICATE_CONFIRM_DIALOG,
		RECOMMUNICATE_CONFIRMWAIT_DIALOG_WAIT,
		// ローカルアプリのバージョンフォーマット異常のダイアログ表示。
		LOCAL_APP_FORMAT_ERROR_DIALOG,
		LOCAL_APP_FORMAT_ERROR_DIALOG_WAIT,
		// サーバーアプリのバージョンフォーマット異常のダイアログ表示。
		SERVER_APP_FORMAT_ERR_ORDIALOG,
		SERVER_APP_FORMAT_ERROR_DIALOG_WAIT,
		// アプリ更新の確認ダイアログの表示。
		DISPLAY_UPDATE_APP_DIALOG,
		// アプリ更新の確認ダイアログの表示の終了を待つ。
		UPDATE_APP_DIALOG_WAIT,
		// アプリを更新する。
		UPDATE_APP,
		// アプリを終了。
		FINISH_APPLI,
		// 終了。
		FINISH,
		
	}
	
	/** サーバーから情報データを取得する */
	private String versionInfo = "";
	/**
	 * Second response line, passed as the Intent data to updateApp in the UPDATE_APP scene.
	 */
	private String marketUrl = "";
	// アプデ時にユーザに表示するメッセージ
	private String[] updateMessages = null;
	// アップデート情報データから情報引き出す際のデータ番号
	// バージョン情報
	private final int INFODATA_VERSION = 0;
	// アップデート先URL
	private final int INFODATA_UPDATE_URL = 1;
	// JSONデータ本体
	// レスポンスの1行目がバージョン、2行目がマーケットのURL
	// 3行目にJSONデータが1行(改行無)で来る事を想定
	private final int INFODATA_JSON_DATA = 2;
	// サーバーからデータ受け取る際に必要なデータ数（バージョン情報、アップデートURL）
	private final int INFODATA_NEED_NUM = INFODATA_JSON_DATA;
	
	// アップデート確認ダイアログのメッセージのインデックス
	private final int UPDATE_MSG_CONFIRM = 0;
	private final int UPDATE_MSG_CONFIRM_YES = 1;
	private final int UPDATE_MSG_CONFIRM_NO = 2;

	// Handlerを介して処理するイベントのID.
	private static enum DialogexHandlerEventId {
		// ダイアログの初期化。
		CLEAR,
		// 通信インディケータの表示。
		COMMUNICATE_INDICATOR,
		// 再通信の確認。
		RECOMMUNICATE_CONFIRM,
		
		// アプリ更新の確認。
		UPDATE_APP_CONFIRM,
		
		// サーバーから取得したメッセージでのアプリ更新の確認。
		UPDATE_APP_CONFIRM_DL_MESSAGE,
		// ローカルアプリバージョンフォーマット異常のメッセージ表示。
		LOCAL_APP_FORMAT_ERROR,
		// サーバアプリバージョンフォーマット異常のメッセージ表示。
		SERVER_APP_FORMAT_ERROR,

		END,
		
		;
		/**
		 * Maps a Message.what back to its event by ordinal, the inverse of the ordinal() the
		 * senders pass; for a value matching no ordinal it returns null, the switch in
		 * dialogExHandlerProc then throws a NullPointerException, and the handler's catch logs it.
		 */
		public static DialogexHandlerEventId getEventID(int dialogExHandlerEventId){
			DialogexHandlerEventId id = null;
			for(DialogexHandlerEventId eventId : DialogexHandlerEventId.values()){
				if(eventId.ordinal() == dialogExHandlerEventId){
					id = eventId;
					break;
				}
			}
			return id;
		}
	};
	
    /**
     * コンストラクタ.
     */
    public UpdateAppManager() {
    	updateMessages = null;
    }

    /**
     * このクラスのインスタンスを取得する.
     * @return このクラスのインスタンス
     */
    public static UpdateAppManager getInstance() {
    	// Creates the instance on the first call; later calls return the same object, so scene and
    	// downloaded data persist between update runs.
    	if (instance == null) {
    		instance = new UpdateAppManager();
    	}				
        return instance;
    }
    
	/**
	 * 初期化済み判定.<BR>
	 * @return 初期化済みの場合はtrue
	 */
	public boolean isInit() {
		return isInit;
	}
    
    
    /**
     * 初期化。
     * このクラスに対してgetInstance()をコールした直後に1回だけ実行する。
     * @param activity AppliActivityのインスタンス.
     * @param url バージョン情報を取得するURL.
     * @param fileName ローカルにあるアプリバージョンファイルの名前.
     */
    public void init(AppliActivity activity, String url, String fileName) {
    	DebugLog.d("UpdateAppManager_init", "start");
        
    	// Stored in a static field, so each init replaces the activity that every later step uses
    	// for resources, dialogs and startActivity.
    	appActivityInstance = activity;
    	
    	// アップデート用のバージョン情報がおいてあるURLと、ローカルにあるアプリバージョンファイルの名前を受け取る.
    	versionInfoUrl = url;
    	localVersionFilename = fileName;

    	// 初期化。
        dialogEx = new DialogEx(activity);
        // Handler() with no Looper argument binds to the calling thread's Looper, so init must run
        // on a thread that has one, and the dialog work posted by update runs there later, not
        // inline.
        dialogExHandler = new Handler()
		{
            @Override
            public void handleMessage(Message msg)
            {
    			// Messages that arrive after the activity has started finishing are dropped, and
    			// any exception from showing a dialog is logged instead of escaping handleMessage.
    			try{
    				// activityが終了状態ではないか確認してから実行
    				if(!appActivityInstance.isFinishing()){
    					dialogExHandlerProc(msg);
    				}
    			}catch(Exception exception){
    				DebugLog.e("UpdateAppManager_dialogExHandler", "dialogExHandler Exception:" + exception);
    			}
            }
        };
        
		// Resetting both scenes makes the next update start again from INIT, which clears the
		// downloaded data.
		scene = SceneStatus.INIT;
		nextScene = SceneStatus.INIT;
		
		// Set last, so isInit reports true only once the dialog and handler exist.
		isInit = true;
    }
    
    /**
     * dialogExHandler処理.
     * @param msg Messageクラス.
     */
    private void dialogExHandlerProc(Message msg){
    	DebugLog.d("UpdateAppManager_dialogExHandlerProc", "start");
		// Each case only opens or clears a DialogEx dialog; update reads the outcome later through
		// isShowing and getState.
		switch(DialogexHandlerEventId.getEventID(msg.what)){
			case CLEAR:
				DebugLog.d("UpdateAppManager_dialogExHandlerProc", "CLEAR");
				dialogEx.clear();
				break;
			case COMMUNICATE_INDICATOR:
				DebugLog.d("UpdateAppManager_dialogExHandlerProc", "COMMUNICATE_INDICATOR");
				dialogEx.indicatorDialogShow(false);
				break;
			case RECOMMUNICATE_CONFIRM:
				DebugLog.d("UpdateAppManager_dialogExHandlerProc", "RECOMMUNICATE_CONFIRM");
				dialogEx.yesNoDialogShow(
						appActivityInstance.getString(R.string.PointPurchase_dialog_netError_CommonMessage),
						appActivityInstance.getString(R.string.PointPurchase_dialog_button_Retry),
						appActivityInstance.getString(R.string.PointPurchase_dialog_button_end),
						false);
				break;
			case UPDATE_APP_CONFIRM:
				DebugLog.d("UpdateAppManager_dialogExHandlerProc", "UPDATE_APP_CONFIRM");
				dialogEx.yesNoDialogShow(
						appActivityInstance.getString(R.string.update_app_msg_confirm),
						appActivityInstance.getString(R.string.update_app_msg_confirm_yes),
						appActivityInstance.getString(R.string.update_app_msg_confirm_no),
						false);
				break;
			case UPDATE_APP_CONFIRM_DL_MESSAGE:
				DebugLog.d("UpdateAppManager_dialogExHandlerProc", "UPDATE_APP_CONFIRM_DL_MESSAGE");
				// Posted only when updateMessages is non-null, and convertUpdateMessages returns
				// either null or three non-null strings, so all three indexes are filled.
				dialogEx.yesNoDialogShow(
						updateMessages[UPDATE_MSG_CONFIRM],
						updateMessages[UPDATE_MSG_CONFIRM_YES],
						updateMessages[UPDATE_MSG_CONFIRM_NO],
						false);
				break;
			case LOCAL_APP_FORMAT_ERROR:
				DebugLog.d("UpdateAppManager_dialogExHandlerProc", "LOCAL_APP_FORMAT_ERROR");
				dialogEx.okDialogShow(
						"local app version format error.",
						appActivityInstance.getString(R.string.PointPurchase_dialog_button_end),
						false);
				break;
			case SERVER_APP_FORMAT_ERROR:
				DebugLog.d("UpdateAppManager_dialogExHandlerProc", "SERVER_APP_FORMAT_ERROR");
				dialogEx.okDialogShow(
						appActivityInstance.getString(R.string.update_app_msg_server_app_format_error),
						appActivityInstance.getString(R.string.PointPurchase_dialog_button_end),
						false);
				break;
			default:
				break;
		}
    }
    
    
	/**
	 * アプリ用のアップデート処理。
	 * 通信処理が必要な為、このメソッドは処理が終わるまで繰り返しコールされる事を想定している。
	 */
	public UpdateStatus update(){
		// Each call runs one branch, chosen by the scene at entry; changeScene takes effect at the
		// end, so the new scene's branch runs on the next call. The result is CONTINUE except in
		// the two terminal scenes.
		UpdateStatus updateResult = UpdateStatus.CONTINUE;
		if(scene == SceneStatus.INIT){
			DebugLog.d("UpdateAppManager_update", "INIT");
			// 初期化。
			// ダウンロードデータの初期化。
			versionInfo = "";
			updateMessages = null;
			// 通信管理の初期化。
			NetManager.init();
			// Started here so that COMMUNICATE_VERSION_FILE, which waits for NetManager.isStart(),
			// can go ahead.
			NetManager.start();
			// 次のシーンへ。
			changeScene(SceneStatus.COMMUNICATE_VERSION_FILE);
		}else if(scene == SceneStatus.COMMUNICATE_VERSION_FILE){
			DebugLog.d("UpdateAppManager_update", "COMMUNICATE_VERSION_FILE");
			// serverアプリのversionファイルと通信。
			// 通信を始める前に、ダウンロードデータの初期化とNetManagerを有効化する事。
			if(NetManager.isStart()){
				// Reached only once NetManager.isStart() holds; otherwise the scene repeats on the
				// next call. The asset is re-read on every attempt, retries included, so the
				// version values used in the query are current.
				boolean result = readLocalVersion();
				if(!result){
					DebugLog.e("UpdateAppManager_update","ローカルのアプリバージョンファイルのフォーマットに誤りがあります。 xxx.xxxx形式,UTF8");
					changeScene(SceneStatus.LOCAL_APP_FORMAT_ERROR_DIALOG);
				}else{
					// 通信可能の場合は通信中画面の表示を開始。
					dialogEx.useDialog();
					dialogExHandler.sendEmptyMessage(DialogexHandlerEventId.COMMUNICATE_INDICATOR.ordinal());
					String app_id = appActivityInstance.getConnectAppId();

					// For example, minor "0003" parses to 3, and 3 % 2 gives "1". readLocalVersion
					// has refused a minor part that is not all digits.
					String tid = "" + Integer.parseInt(localMinorVer) % 2;
					String app_ver = localMajorVer + "." + localMinorVer;
					// Example: with local file "001.0003" the request is versionInfoUrl +
					// "?app_id=" + app id + "&t=1&app_ver=001.0003"; the body is awaited in the
					// next scene.
					NetManager.connect(versionInfoUrl + "?app_id=" + app_id + "&t=" + tid + "&app_ver=" + app_ver, NetManager.METHOD_GET, null, NetManager.RECEIVETYPE_FILE);
					changeScene(SceneStatus.COMMUNICATE_VERSION_FILE_WAIT);
				}
			}
			
			
		}else if(scene == SceneStatus.COMMUNICATE_VERSION_FILE_WAIT){
			// Any status other than OK or ERR leaves the scene unchanged, so the next update polls
			// again while the indicator stays up.
			int netState = NetManager.getStatus();
			if (netState == NetManager.STATUS_COMMUNICATE_OK) {	// 通信成功
				DebugLog.d("UpdateAppManager_update", "NetManager.STATUS_COMMUNICATE_OK");
				dialogEx.indicatorDialogClose();	// 通信中画面を閉じる
				String responseData = NetManager.getTargetData();
				String[] comResult = null;
				boolean errorFlg = false;
				if (responseData != null) {
					// Example: a body "001.0004\n<store url>\n{...}" splits into version, store
					// URL and JSON lines; split drops trailing empty strings, so a final newline
					// adds no element.
					comResult = responseData.split("\n");		// 改行で区切られデータが返る
				}
				// Fewer lines, or a null response, is a server format error.
				if(comResult != null && comResult.length >= INFODATA_NEED_NUM){
					// The whole first line is kept; checkVersion later takes characters 0–2 and
					// 4–7 of it.
					versionInfo = comResult[INFODATA_VERSION];
					marketUrl = comResult[INFODATA_UPDATE_URL];
					
					if (comResult.length > INFODATA_JSON_DATA) {
						JSONParam json = new JSONParam();
						
						// If the JSON is rejected, updateMessages stays null (INIT clears it), so
						// the dialog falls back to resource strings.
						if (json.setParam(comResult[INFODATA_JSON_DATA])) {
							updateMessages = convertUpdateMessages(json);
						} else {
							DebugLog.d("UpdateAppManager", "update(): json format error");
						}
					}
				}else{
					errorFlg = true;
				}

				if(errorFlg){
					changeScene(SceneStatus.SERVER_APP_FORMAT_ERR_ORDIALOG);
				}else{
					// 次のシーンへ。
					changeScene(SceneStatus.CHECK_VERSION);
				}
				// Release and dispose run after the next scene is chosen, whether the response was
				// valid or not.
				NetManager.release();
				NetManager.dispose();
				
				DebugLog.d("UpdateAppManager_update", "responseData=" + versionInfo);
				
			} else if (netState == NetManager.STATUS_COMMUNICATE_ERR) {	// 通信エラー
				DebugLog.e("UpdateAppManager_update", "NetManager.STATUS_COMMUNICATE_ERR : " + NetManager.getError());
				dialogEx.indicatorDialogClose();	// 通信中画面を閉じる
				// Only release runs here; the retry path goes back to COMMUNICATE_VERSION_FILE
				// without passing INIT, so NetManager.init and start are not run again and the
				// retry proceeds only while isStart still holds.
				NetManager.release();
				changeScene(SceneStatus.DISPLAY_RECOMMUNICATE_CONFIRM_DIALOG);
			}
		}else if(scene == SceneStatus.DISPLAY_RECOMMUNICATE_CONFIRM_DIALOG){
			// 再通信の確認ダイアログの表示。
			dialogEx.useDialog();
			// The scene moves to the wait state straight after posting, so the dialog is requested
			// once even though update keeps being called.
			dialogExHandler.sendEmptyMessage(DialogexHandlerEventId.RECOMMUNICATE_CONFIRM.ordinal());
			changeScene(SceneStatus.RECOMMUNICATE_CONFIRMWAIT_DIALOG_WAIT);
		}else if(scene == SceneStatus.RECOMMUNICATE_CONFIRMWAIT_DIALOG_WAIT){
			// 再通信の確認ダイアログの表示の終了を待つ。
			if(!dialogEx.isShowing(false)){
				// Only a closed dialog is judged. POSITIVE retries, NEGATIVE ends the app, and any
				// other state keeps waiting on the next call.
				switch(dialogEx.getState()){
					case DialogEx.DIALOG_ID.STATE_POSITIVE:
						changeScene(SceneStatus.COMMUNICATE_VERSION_FILE);
						break;
					case DialogEx.DIALOG_ID.STATE_NEGATIVE:
						changeScene(SceneStatus.FINISH_APPLI);
						break;
					default:
						break;
				}
			}
		}else if(scene == SceneStatus.CHECK_VERSION){
			// バージョンを判定する。
			DebugLog.d("UpdateAppManager_update", "CHECK_VERSION");
			// checkVersion reads the local asset again instead of reusing the values read before
			// the request, so a local format error can also be reported from this scene.
			int checkResult = checkVersion();
			if(checkResult == UPDATE_APP_STATE_OK){
				DebugLog.d("UpdateAppManager_update", "更新なし");
				// アップデートの必要なし。
				changeScene(SceneStatus.FINISH);
			}else if(checkResult == UPDATE_APP_STATE_NG){
				DebugLog.d("UpdateAppManager_update", "更新あり");
				// 次のシーンへ。
				changeScene(SceneStatus.DISPLAY_UPDATE_APP_DIALOG);
			}else if(checkResult == UPDATE_APP_STATE_LOCAL_APP_FORMAT_ERROR){
				DebugLog.e("UpdateAppManager_update","ローカルのアプリバージョンファイルのフォーマットに誤りがあります。 xxx.xxxx形式,UTF8");
				changeScene(SceneStatus.LOCAL_APP_FORMAT_ERROR_DIALOG);
			}else if(checkResult == UPDATE_APP_STATE_SERVER_APP_FORMAT_ERROR){
				DebugLog.e("UpdateAppManager_update","サーバーのアプリバージョンファイルのフォーマットに誤りがあります。 xxx.xxxx形式,UTF8");
				changeScene(SceneStatus.SERVER_APP_FORMAT_ERR_ORDIALOG); 
			}
		}else if(scene == SceneStatus.LOCAL_APP_FORMAT_ERROR_DIALOG){
			// ローカルアプリのバージョンフォーマット異常のダイアログ表示。
			dialogEx.useDialog();
			dialogExHandler.sendEmptyMessage(DialogexHandlerEventId.LOCAL_APP_FORMAT_ERROR.ordinal());
			changeScene(SceneStatus.LOCAL_APP_FORMAT_ERROR_DIALOG_WAIT);
		}else if(scene == SceneStatus.LOCAL_APP_FORMAT_ERROR_DIALOG_WAIT){
			// ローカルアプリのバージョンフォーマット異常のダイアログ表示の終了を待つ。
			if(!dialogEx.isShowing(false)){
				// POSITIVE is the only exit. Any other state stays in this scene.
				switch(dialogEx.getState()){
					case DialogEx.DIALOG_ID.STATE_POSITIVE:
						changeScene(SceneStatus.FINISH_APPLI);
						break;
					default:
						break;
				}
			}
			
		}else if(scene == SceneStatus.SERVER_APP_FORMAT_ERR_ORDIALOG){
			// サーバーのアプリバージョンフォーマット異常のダイアログ表示。
			dialogEx.useDialog();
			dialogExHandler.sendEmptyMessage(DialogexHandlerEventId.SERVER_APP_FORMAT_ERROR.ordinal());
			changeScene(SceneStatus.SERVER_APP_FORMAT_ERROR_DIALOG_WAIT);
		}else if(scene == SceneStatus.SERVER_APP_FORMAT_ERROR_DIALOG_WAIT){
			// サーバーのアプリバージョンフォーマット異常のダイアログ表示の終了を待つ。
			if(!dialogEx.isShowing(false)){
				switch(dialogEx.getState()){
					case DialogEx.DIALOG_ID.STATE_POSITIVE:
						changeScene(SceneStatus.FINISH_APPLI);
						break;
					default:
						break;
				}
			}
		}else if(scene == SceneStatus.DISPLAY_UPDATE_APP_DIALOG){
			DebugLog.d("UpdateAppManager_update", "DISPLAY_UPDATE_APP_DIALOG");
			// アプリ更新の確認ダイアログの表示。
			dialogEx.useDialog();
			// updateMessages is null when there was no JSON line, the JSON was rejected, the
			// locale object was missing, or any of its three keys was missing.
			if (updateMessages != null) {
				dialogExHandler.sendEmptyMessage(DialogexHandlerEventId.UPDATE_APP_CONFIRM_DL_MESSAGE.ordinal());
			} else {
				// サーバーからメッセージが取れなかった場合はリソースのメッセージを表示
				dialogExHandler.sendEmptyMessage(DialogexHandlerEventId.UPDATE_APP_CONFIRM.ordinal());
			}
			changeScene(SceneStatus.UPDATE_APP_DIALOG_WAIT);
		}else if(scene == SceneStatus.UPDATE_APP_DIALOG_WAIT){
			// アプリ更新の確認ダイアログの表示の終了を待つ。
			if(!dialogEx.isShowing(false)){
				switch(dialogEx.getState()){
					case DialogEx.DIALOG_ID.STATE_POSITIVE:
						changeScene(SceneStatus.UPDATE_APP);
						break;
					case DialogEx.DIALOG_ID.STATE_NEGATIVE:
						changeScene(SceneStatus.FINISH_APPLI);
						break;
					default:
						break;
				}
			}
		}else if(scene == SceneStatus.UPDATE_APP){
			// The store Intent is started and the scene then moves to FINISH_APPLI, so the next
			// call tells the caller to end the app.
			DebugLog.d("UpdateAppManager_update", "UPDATE_APP");
			// アプリを更新する。
			updateApp(marketUrl);
			// 次のシーンへ。
			changeScene(SceneStatus.FINISH_APPLI);
		}else if(scene == SceneStatus.FINISH_APPLI){
			// FINISH_APPLI and FINISH have no way out: every further call disposes NetManager
			// again and returns the same status until init resets the scene.
			DebugLog.d("UpdateAppManager_update", "FINISH_APPLI");
			// 通信処理の破棄.
			NetManager.dispose();

			// アプリを終了。
			updateResult = UpdateStatus.FINISH_APPLI;
			
		}else if(scene == SceneStatus.FINISH){
			DebugLog.d("UpdateAppManager_update", "FINISH");
			// 通信処理の破棄.
			NetManager.dispose();
			
			// 終了。
			updateResult = UpdateStatus.FINISH;
			
		}

		// The scene set by changeScene is applied only here, so every test above saw the scene as
		// it was at entry.
		if(scene != nextScene){
			// シーンが変化した場合。
			scene = nextScene;
		}
		
		return updateResult;
	}
	/**
	 * 次のシーンを設定する。
	 * @param scene シーン。
	 */
	private void changeScene(SceneStatus scene){
		// Only records the target; if one branch called this twice, the second call would win.
		nextScene = scene;
	}
	
	/**
	 * アップデートチェック用の情報データを返す
	 */
	public String getVersionInfo() {
		// Returns the raw first response line, or "" before a successful fetch, since INIT clears
		// it.
		return versionInfo;
	}
	
	/**
	 * アプリバージョンをチェックする。
	 * @return 詳細は下記。<BR>
	 * <table border="1">
	 * <tr><td>リターン値</td><td>内容</td></tr>
	 * <tr><td>UPDATE_APP_STATE_OK</td><td>更新なし</td></tr>
	 * <tr><td>UPDATE_APP_STATE_NG</td><td>更新あり</td></tr>
	 * <tr><td>UPDATE_APP_STATE_LOCAL_APP_FORMAT_ERROR</td><td>アプリ側のバージョンファイル異常</td></tr>
	 * <tr><td>UPDATE_APP_STATE_SERVER_APP_FORMAT_ERROR</td><td>サーバーのバージョンファイル異常</td></tr>
	 * </table>
	 */
	public int checkVersion(){
		// アプリ側のバージョンを取得。
		boolean result = readLocalVersion();
		// Although public, this method takes the server side only from versionInfo, which is
		// filled only by update's fetch.
		if(!result){
			return UPDATE_APP_STATE_LOCAL_APP_FORMAT_ERROR;
		}else{
			// サーバーから取得した情報と異常があるか無いかをチェック
			if(versionInfo == null){
				return UPDATE_APP_STATE_SERVER_APP_FORMAT_ERROR;
			}
			String serverAppMajorVer = null;
			String serverAppMinorVer = null;
			try{
				// アップデートチェック用のバージョン情報文字列からバージョン変数に値をセット
				serverAppMajorVer = versionInfo.substring(0, 3); // ０から３文字取得
				serverAppMinorVer = versionInfo.substring(4, 8);
				DebugLog.d("UpdateAppManager_checkVersion" , "server app majorVer=" + serverAppMajorVer + "");
				DebugLog.d("UpdateAppManager_checkVersion" , "server app minorVer=" + serverAppMinorVer + "");
			} catch (Exception e) {
				// データフォーマット異常
				DebugLog.e("UpdateAppManager_checkVersion" ,	"e="+e.toString());
				return UPDATE_APP_STATE_SERVER_APP_FORMAT_ERROR;
			}

			// 両方一致していればアプデ不要なので、その旨をリターン
			if(serverAppMinorVer.equals(localMinorVer) && serverAppMajorVer.equals(localMajorVer)){
				// Comparison is exact string equality, so any difference, newer or older, gives NG
				// and offers an update; local "001.0003" against server "001.0004" gives NG.
				return UPDATE_APP_STATE_OK;
			}else{
				return UPDATE_APP_STATE_NG;
			}
			

		}
		
	}
	
	/**
	 * 多言語対応したアップデート時のお知らせJSONを取ってくる
	 * @param json JSONParam
	 * @return String[] => [msg_confirm], [msg_confirm_yes], [msg_confirm_no]
	 */
	private String[] convertUpdateMessages(JSONParam json) {
		JSONObject obj = null;
		
		// Only the country of the default locale is checked: country "JP" selects the "ja" object,
		// and every other country, including an empty one, selects "en".
		if (Locale.getDefault().getCountry().equals(Locale.JAPAN.getCountry())) {
			// 日本
			obj = json.getJSONObject("ja");
		} else {
			obj = json.getJSONObject("en");
		}
		
		if (obj == null) return null;
		
		JSONParam j = new JSONParam(obj);
		String[] data = {
						j.getResponseData("msg_confirm"),
						j.getResponseData("msg_confirm_yes"),
						j.getResponseData("msg_confirm_no")
		};
		
		
		// If any key is missing, all three are dropped so that the dialog uses resource strings
		// rather than a mix of the two sources.
		if (data[0]  == null || data[1] == null ||data[2] == null)  return null;
		
		return data;
	}
	
	/**
	 * ローカル側のバージョンを取得する.
	 * 
	 * アプリ開発者が指定したassetsに置いているtxtファイルからバージョンを取得する.
	 * xxx.xxxxと決められたフォーマットでバージョン情報をアプリサイドで記述 例）versionInfo.txtなど.
	 * @return 取得できた場合はtrue.
	 */
	private boolean readLocalVersion() {
        
		try {
			InputStream is = appActivityInstance.getResources().getAssets().open(localVersionFilename);
	        // The buffer is sized by available() and filled by a single read, and the bytes are
	        // decoded with the platform default charset.
	        int size = is.available();
	        byte[] buffer = new byte[size];
	        is.read(buffer);
	        is.close();
	        // Example: "001.0003" gives major bytes 0–2 "001" and minor bytes 4–7 "0003", with
	        // byte 3 unchecked; a file shorter than 8 bytes throws here and the method returns
	        // false.
	        String majorVer = new String(buffer,0,3);
	        String minorVer = new String(buffer,4,4);
	        Integer.parseInt(minorVer);	// a minor part that is not all digits is a format error
	        // The fields are assigned only after the parse succeeds, so a failed read leaves the
	        // previous values in place.
	        localMajorVer = majorVer.intern();
	        localMinorVer = minorVer.intern();
	        DebugLog.d("readVersion","**************************");
	        DebugLog.d("readVersion" , "localMajorVer = " + localMajorVer);
	        DebugLog.d("readVersion" , "localMinorVer = " + localMinorVer);
	        DebugLog.d("readVersion","*************************");
		} catch (Exception e) {
			// ファイルの読み込み異常
			DebugLog.e("readLocaltVersion", "error:" + e.toString());
			// A failure in open, read, decoding or parsing is reported the same way, as a local
			// format error by both callers.
			return false;
		}		
		return true;
	}
	
	/**
	 * アプリのアップデートを行う。<BR>
	 * マーケットから落としてインストールする。<BR>
	 * 処理自体は終了判定処理が必要。
	 */
	public void updateApp(String url){
		// ACTION_VIEW on the URL lets the system choose the activity that handles it; update
		// passes the server's second response line here.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		//マーケットのURL
		intent.setData(Uri.parse(url));
		appActivityInstance.startActivity(intent);
	}

	/**
	 * アプリのアップデートを行う。<BR>
	 * マーケットから落としてインストールする。<BR>
	 * 処理自体は終了判定処理が必要。
	 */
	public void updateApp(){
		String url = "market://details?id=" + appActivityInstance.getPackageName();
		DebugLog.d("UpdateAppManager_updateApp", "url=" + url);
		updateApp(url);
	}
	
	
	/**
	 * Returned by update: the caller keeps polling on CONTINUE and stops on FINISH or
	 * FINISH_APPLI, where the latter tells it to end the app.
	 */
	public enum UpdateStatus{
		/** 更新処理継続中. */
		CONTINUE,
		/** アプリで処理を終了する必要がある. */
		FINISH_APPLI,
		/** 処理終了. */
		FINISH,
	}
}
