package jp.co.bririnix.android.connect.log;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.UrlString;
import jp.co.bririnix.android.connect.net.NetManager;
import jp.co.bririnix.android.connect.util.Strage;

/**
 * Connect環境でのアプリケーション利用ログを送信する。<BR><BR>
 * <STRONG>概　　要：</STRONG><BR>
 * Connect環境を利用するアプリケーションは次の設定で動作する。<BR>
 * １．AndroidManifest.xmlにINTERNETパーミッション<BR>
 * ２．Implements Runnable<BR>
 * 利用ログを送信し、レスポンスを受取、SceneStatus.FINISHまで管理する。<BR><BR>
 * <STRONG>インスタンス例：</STRONG><BR>
 * UseAppliLogManager manager = new UseAppliLogManager("connect_session_id", "connect_app_id", this);
 * Thread thread =new Thread(manager);
 * thread.start();
 */
public class UseAppliLogManager implements Runnable{

	/**
	 * Resolved once per instance from UrlString.urlBase; changing urlBase later does not affect
	 * this instance.
	 */
	private String					USE_LOG_URL			= UrlString.URL_USE_APPLI_LOG_API[UrlString.urlBase];						// アプリケーション利用ログ送信のAPIのURL

	/** 【enum】内部処理のシーン状態を管理 */
	private enum SceneStatus { INIT, COMMUNICATE_USE_APPLI_LOG, COMMUNICATE_RESPONSE_WAIT, FINISH }
	private SceneStatus		scene				= SceneStatus.INIT;							// 現在の処理ステップ
	private SceneStatus		nextScene			= SceneStatus.INIT;							// 次の処理ステップ

	private String			connectSessionID	= "";										// connect_session_id
	private String			connectAppliID		= "";										// connect_app_id

	private String 			responseStr     	= "";										// APIから返ってくるレスポンス。

	private Context			context				= null;										// このアプリケーションのコンテキスト
	
	/**
	 *  インスタンスに必要なパラメータを保持する
	 */
	public UseAppliLogManager( String connectSessionID, String connectAppliID, Context context ){
		// init also resets both scenes to INIT, so calling it again lets run start over.
		this.init( connectSessionID, connectAppliID, context );
	}

	/**
	 * 各パラメータをセット。データの初期化を行う
	 */
	public void init( String connectSessionID, String connectAppliID, Context context ) {

		DebugLog.d("UseAppliLogManager_init", "start");

		scene		= SceneStatus.INIT;
		nextScene	= SceneStatus.INIT;

		this.connectSessionID	= connectSessionID;			// connect_session_id
		this.connectAppliID		= connectAppliID;			// connect_app_id
		this.context			= context;					// コンテキスト
	
	}

	/**
	 *  RunnableInterfaceの実装。FINISHになるまで更新処理を繰り返す。
	 */
	public void run() {
		
		// Each pass calls update again. Only the STATUS_COMMUNICATE_OK and _ERR branches or the
		// encoding error request FINISH.
		while ( scene != SceneStatus.FINISH ) {		// FINISHステップに行くまで実行
			this.update();
		}

	}

	/**
	 *  更新処理を定義
	 */
	private void update( ){

		// 現在のシーンでアップデート
		switch(scene){
		
			/**************************************************************
			 *                                                            *
			 *  初期化をする     データーの初期化                          *
			 *                                                            *
			 *************************************************************/
			case INIT:
				DebugLog.d("UseAppliLogManager_update", "INIT");

				NetManager.init();								// ネットマネージャーの初期化
				NetManager.start();								// ネットマネージャーのスタート

				changeScene(SceneStatus.COMMUNICATE_USE_APPLI_LOG);
				break;
			
			/**************************************************************
			 *                                                            *
			 *  アプリケーション利用ログをAPIへ送信する。                 *
			 *                                                            *
			 *************************************************************/
			case COMMUNICATE_USE_APPLI_LOG:
				DebugLog.d("UseAppliLogManager", "COMMUNICATE_USE_APPLI_LOG");

				// While NetManager is not started, the scene stays unchanged and the next pass
				// checks again.
				if(NetManager.isStart()){									// ネットマネージャーが準備できているか？

					try {
						String paramString = "";
	
						// Builds for example connect_session_id=abc&connect_app_id=xyz, with the
						// values appended as given.
						paramString += "connect_session_id="+connectSessionID+"&";			// connect_session_id
						paramString += "connect_app_id="+connectAppliID;					// connect_app_id

						DebugLog.d("UseAppliLogManager_update","USE_LOG_URL : "+USE_LOG_URL);
						DebugLog.d("UseAppliLogManager_update","params : "+paramString);

						NetManager.connect( USE_LOG_URL,											// APIのURL
											NetManager.METHOD_POST,									// 接続方法
											paramString.getBytes(NetManager.getSendParamEncode()),	// パラメータ
											NetManager.RECEIVETYPE_JSON);							// 接続データタイプ
						changeScene(SceneStatus.COMMUNICATE_RESPONSE_WAIT);			// レスポンスを待つ
					}catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						this.changeScene(SceneStatus.FINISH);					// エラーが発生したのでFINISHシーンへ
					}
				}
				break;
	
			// APIのレスポンスを待つ
			case COMMUNICATE_RESPONSE_WAIT:

				Strage strage				= null;						// storage管理
				// Statuses other than OK and ERR leave the scene unchanged, so the next pass polls
				// again.
				int statusNum	= NetManager.getStatus();

				switch( statusNum ) {							// ネットマネージャーの状況

					case NetManager.STATUS_COMMUNICATE_OK:		// 通信が完了した

						// データを取り出す
						this.responseStr = NetManager.getTargetData();

						// 送信が完了した場合は、利用ログを送信しないようにデータをセットして保存する。
						if(this.responseStr.indexOf("true") != -1 ){

							// Reached when the response text contains "true" anywhere, not only as
							// a JSON value.
							strage = new Strage();
							strage.init("useAppli.bin");					// 保存ファイル名を設定
							strage.setContext(this.context);				// コンテキストの設定

							// The flag is written only when the storage reports WLSTRAGE_STATE_READY;
							// otherwise nothing is saved.
							if(strage.getState() == Strage.WLSTRAGE_STATE_READY) {
								strage.pushBoolean(false);							// 利用ログの送信を起動時にしないようにする
								if(!strage.save()) DebugLog.e("UseAppliLogManager_update", "strage_save_err");	// セーブ
							}
							if(strage!=null) strage.release();						// 解放
						}
						// Release and dispose run for every completed response, whether or not it
						// contained "true".
						NetManager.release();										// ネットマネージャーの接続を終了
						NetManager.dispose();										// ネットマネージャーの破棄
						this.changeScene(SceneStatus.FINISH);						// FINISHシーンへ
						break;
					
					case NetManager.STATUS_COMMUNICATE_ERR:						// 通信エラー発生
						DebugLog.e("UseAppliLogManager_update", "STATUS_COMMUNICATE_ERR"+"  ErrorCode : "+NetManager.getError());
						NetManager.release();
						NetManager.dispose();
						this.changeScene(SceneStatus.FINISH);
						break;
					
				}break;

		}
	
		// sceneを遷移させる
		if ( scene != nextScene ) {
			scene = nextScene;
		}
		
	}

	/**
	 * シーンの変更をする
	 */
	private void changeScene( SceneStatus nextScene ) {
		// This only records the request. update applies it at the end of the pass, so the last
		// call in a pass wins.
		this.nextScene = nextScene;
	}

	/**
	 * アプリ利用ログを送信したのか否か
	 */
	private boolean isSendUseAppliLog(){
		return false;
	}

}
