/*
 * Runs a license check through the ArmManager library and keeps the outcome in static state behind
 * a lazily created singleton. init starts the check. onArmResult is the library callback: it
 * records whether the license is valid and any error message, then posts the raw status code to
 * the Handler given to setHandler, if one is set. setHandler must be called before the result
 * arrives for the caller to be notified.
 */
package jp.co.bririnix.android.connect.account;

import android.content.Context;
import android.os.Handler;

import com.skt.arm.ArmListener;
import com.skt.arm.ArmLog;
import com.skt.arm.ArmManager;

import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.LicenseManager;
import jp.co.bririnix.android.connect.R;

public class TstoreAccount implements ArmListener{
	static Context _context;
	// ARMマネージャ
	private ArmManager m_armManager;
	
	/**
	 * Values of mLicensingState: init moves it from NONE to INIT to CHECK, and onArmResult sets
	 * DONE.
	 */
	public static final int AUSP_LISENCE_STATE_NONE = 0;
	public static final int AUSP_LISENCE_STATE_INIT = 1;
	public static final int AUSP_LISENCE_STATE_CHECK = 2;
	public static final int AUSP_LISENCE_STATE_DONE = 3;
	
	private static boolean mIsBind;
	private static boolean mIsLisence;
	/** ライセンスチェック状態 0:チェック未実施 1:初期化済み 2:チェック中 3:チェック完了 **/
	private static int mLicensingState;
	/** ライセンスハンドラ **/
	private Handler _handler = null;
	
	/** シングルトン **/
	static TstoreAccount _instance;

	private TstoreAccount()
	{
		DebugLog.d("TstoreAccount", "TstoreAccount コンストラクタ");
		mIsBind = false;
		mIsLisence = false;
		mLicensingState = AUSP_LISENCE_STATE_NONE;
	}

	public static TstoreAccount getInstance()
	{
		if (_instance == null) {
			_instance = new TstoreAccount();
		}
		return _instance;
	}

	public int getLicensingStatus()
	{
		return mLicensingState;
	}
	
	/**
	 * ライセンス状態取得
	 * @return ライセンス状態
	 */
	public boolean isLicense()
	{
		return mIsLisence;
	}

	/**
	 * TstoreDRMライブラリ初期化
	 * @param context コンテキスト
	 * @return 初期化の成否
	 */
	public boolean init(Context context)
	{
		mLicensingState = AUSP_LISENCE_STATE_INIT;
		String appId = context.getString(R.string.tstore_app_id);
		DebugLog.d("TstoreAccount.init", "Tstore DRM:appId=" + appId);
		mIsLisence = false;
		mIsBind = true;
		// Runs after mIsBind is set true, so here it always moves the state to CHECK; with the
		// flag false it would leave the state at INIT.
		authorizeLicense();
		ArmLog.mBLogEnable = true;
		// ArmManagerオブジェクト生成
		m_armManager = new ArmManager(context);
		// コールバックリスナ設定
		m_armManager.setArmListener(this);
		// ライセンス認証実行
		m_armManager.ARM_Plugin_ExecuteARM(appId);

		// Returns true on every call; the outcome arrives only through onArmResult.
		return true;
	}
	
	public void end()
	{
		mIsBind = false;
	}

	/**
	 * ライセンスチェック完了通知ハンドラ設定
	 * @param handler ライセンスオブジェクトのハンドラ
	 */
	public void setHandler(Handler handler)
	{
		_handler = handler;
	}
	public void authorizeLicense() {
		if (mIsBind) {
			mLicensingState = AUSP_LISENCE_STATE_CHECK;
		}
	}
	/********************************************************************
	 * SKT T-STOREライセンス認証コールバック
	 ********************************************************************/
	@Override
	public void onArmResult() {
		DebugLog.d("TstoreAccount", "Tstore DRM Result");
		mLicensingState = AUSP_LISENCE_STATE_DONE;
		mIsLisence = false;
		LicenseManager.getInstance();
		/* ライセンスエラーメッセージクリア */
		LicenseManager.mLicenseErrorMessage = "";
		// ライセンス認証結果取得
		int status = m_armManager.nNetState;
		// 分岐処理
		switch (status) {
		// nNetState 1 marks a valid license. Values 3 and 20 keep mIsLisence false and copy the
		// library's sResMsg into LicenseManager. Any other value leaves it false with an empty
		// message.
		case 1:
			// 正規ライセンス
			mIsLisence = true;
			DebugLog.d("TstoreAccount", "onArmResult:ライセンス正規の利用者");
			break;
		case 3:
		case 20:
			// 不正ライセンス
			DebugLog.d("TstoreAccount", "onArmResult:ライセンス不正な利用者:status=" + status);
			DebugLog.d("TstoreAccount", "onArmResult:sResMsg=" + m_armManager.sResMsg);
			LicenseManager.mLicenseErrorMessage = m_armManager.sResMsg;
			break;
		
		}
		// 認証結果をハンドラへ通知
		if (_handler != null) {
			DebugLog.d("TstoreAccount", "ハンドラメッセージ送信");
			_handler.sendEmptyMessage(status);
		}
		else
		{
			DebugLog.d("TstoreAccount", "_handler=null");
		}
	}

}
