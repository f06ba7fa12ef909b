/*
 * Launch screen that loads the project configuration and the launching intent's parameters when
 * created. On its first resume it either starts LicenseActivity, when au Smart Pass or T store DRM
 * is enabled, or finishes at once with RESULT_OK. On any later resume it asks LicenseManager
 * whether the license is valid. If so it finishes with RESULT_OK; otherwise it shows an error
 * dialog whose OK button finishes with RESULT_FIRST_USER.
 */
package jp.co.bririnix.android.connect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

/**
 * スタート用のアクティビティ
 */
public class StartActivity extends Activity {
	
	public static final long CHECK_TERMINAL_ILLEGAL_INTERVAL = 100;  // ms
	public static final long CHECK_TERMINAL_ILLEGAL_TIMEOUT = 5000;  // ms
	
	public Handler _handler = null;
	
	private StartActivity _instance = null;
	
	/**
	 * Set in onCreate and cleared by the first onResume, so the startup branch runs once per
	 * creation and every later resume takes the license-result branch.
	 */
	private boolean isCreate = false;
	
    @Override
    public void onCreate(Bundle icicle) {
        DebugLog.d("StartActivity", "onCreate");
		super.onCreate(icicle);

		// 設定ファイルを読み込む
		ProjectConfig.readFile(this);
		
		// Intent からのパラメータを保存する
		ProjectConfig.setIntentParam(this.getIntent());
		
		_instance = this;
		isCreate = true;
    }
	
	@Override
	protected void onDestroy() {
        DebugLog.d("StartActivity", "onDestroy");
	    super.onDestroy();
	}
	
	@Override
	protected void onStart() {
        DebugLog.d("StartActivity", "onStart");
		super.onStart();
	}
	
	@Override
	protected void onRestart() {
        DebugLog.d("StartActivity", "onRestart");
		super.onRestart();
	}
	
	@Override
	protected void onPause() {
        DebugLog.d("StartActivity", "onPause");
		super.onPause();
	}
	
	@Override
	protected void onResume() {
        DebugLog.d("StartActivity", "onResume");
		super.onResume();
		
		if (isCreate) {
			// 初回起動時
			
            if (ProjectConfig.ENABLE_AU_SMART_PASS || ProjectConfig.ENABLE_TSTORE_DRM) {

                // au スマパス、T ストア DRM のライセンスチェック
                DebugLog.d("StartActivity", "LicenseActivity スタート");
                // This activity stays underneath LicenseActivity; when that screen closes,
                // onResume runs again with isCreate false and reads the outcome from
                // LicenseManager.
                startActivity(new Intent(_instance, LicenseActivity.class));
            }
            else {
                
                // 次の画面へのインテント
                setResult(Activity.RESULT_OK, new Intent());
                finish();
            }
            
            isCreate = false;
			
		} else {
			// バックグラウンドから復帰時

            // 不正をチェックする
			LicenseManager manager = LicenseManager.getInstance();
			if (manager.isLicensed()) {
			    // 次の画面へのインテント
                setResult(Activity.RESULT_OK, new Intent());
                finish();
			} else {
			    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                // Because the dialog cannot be dismissed with back, the only way out is OK, which
                // ends the activity with the error result.
                dialog.setCancelable(false);
                dialog.setTitle(manager.getErrorTitle());
                dialog.setMessage(manager.getErrorMessage());
                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int which) {
        			    // ライセンスエラーとして終了する
        				Intent intent = new Intent();
        				// RESULT_FIRST_USER tells the caller the license failed, as distinct from
        				// RESULT_OK.
        				setResult(Activity.RESULT_FIRST_USER, intent);
        				finish();
        			}
                });
                dialog.show();
			}
		}
	}

	@Override
	protected void onStop() {
        DebugLog.d("StartActivity", "onStop");
		super.onStop();
	}
	
	/**
	 * デバックモードか確認
	 * @return USB デバッグが有効なら true
	 */
	public boolean isDebugMode() {
		// The default of 0 makes a missing setting count as USB debugging off.
		return Settings.Secure.getInt(getContentResolver(), Settings.Secure.ADB_ENABLED, 0) != 0;
	}
}
