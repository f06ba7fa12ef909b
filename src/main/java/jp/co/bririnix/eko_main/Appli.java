/*
 * Hosts the launch activity. It stores itself in a static so other classes can reach it, and uses
 * m_startFlag to track whether it is between start or resume and pause or stop. In onCreate it
 * picks the game top URL and calls update(), which opens the browser activity on either the launch
 * intent's EKO_URL extra or the connect top URL. When the started activity returns,
 * onActivityResult passes the returned session id and boot parameters to AppInfo and then finishes
 * this activity. The back key finishes Eko rather than this activity.
 */
package jp.co.bririnix.eko_main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import jp.co.bririnix.android.connect.AppliActivity;
import jp.co.bririnix.android.connect.BrowserActivity;
import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.UrlString;

public class Appli extends AppliActivity
{
	private static final String[] GAME_TOP_URL = {
		"https://sp.game-portal.example/rpgk/index.php?branchId=Profile&leafId=MyPage",
		"http://cb.game-portal.example/rpgk/index.php?branchId=Profile&leafId=MyPage",
		"http://sp.dev-studio.example/rpgk/index.php?bid=Profile&lid=MyPage",
	};

	/**
	 * Set by the constructor and never cleared, so getActivity() returns null only before the
	 * first Appli is constructed.
	 */
	private static Appli m_instance = null;
	/**
	 * StartView polls this from its own thread. It is true from create, start, restart and resume
	 * until pause, stop or destroy.
	 */
	public boolean m_startFlag = false;

	public Appli()
	{
		super();
		m_instance = this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		DebugLog.d("Appli", "onCreate() start");
		m_startFlag = true;
		try
		{
			BrowserActivity.setStartedAppLog(false);
			// urlBase indexes the three entries in order; a value outside 0 to 2 throws, the catch
			// below logs it, and update() is then skipped.
			setUrlGameTop(GAME_TOP_URL[UrlString.urlBase]);
			// 初期のUpdateを実行す
			update();
		}
		catch(Exception e)
		{
			DebugLog.d("Appli", "onCreate() error=" + e.toString());
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		DebugLog.d("Appli", "onStart() start");
		m_startFlag = true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		DebugLog.d("Appli", "onPause() start");
		m_startFlag = false;
	}

	@Override
	public void onStop()
	{
		super.onStop();
		DebugLog.d("Appli", "onStop() start");
		m_startFlag = false;
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
		DebugLog.d("Appli", "onRestart() start");
		m_startFlag = true;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		DebugLog.d("Appli", "onResume() start");
		m_startFlag = true;
	}

	public void onDestroy()
	{
		super.onDestroy();
		DebugLog.d("Appli", "onDestroy() start");
		m_startFlag = false;
	}

	public static Appli getActivity()
	{
		return m_instance;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		DebugLog.d("Appli_onKeyDown", "start");

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// バックボタンはEkoを終了させる。
			if (Eko.getInstance() != null)
			{
				Eko.getInstance().finish();
			}
			// Returns false without passing the key to super, so the inherited back handling never
			// runs for this key.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data)
	{
		String connectSessionId = "";
		String bootParam = "";

		if(data != null)
		{
			// アプリを起動したアプリから連携用のセッションIDを取得する
			Bundle bundle = data.getExtras();
			if(bundle != null)
			{
				bootParam = bundle.getString("connectBtoABootParams");
				DebugLog.d("onActivityResult" ,"bootParam: " + bootParam);
				clearBootParams();
				connectSessionId = bundle.getString("connectBtoASessionId");
				DebugLog.d("onActivityResult","connectSessionId=" + connectSessionId);
				if(Eko.getInstance() != null) {
					DebugLog.d("onActivityResult","Eko.getInstatns()=" + Eko.getInstance());
					Eko.getInstance().loadEncodedConnectAccount();
					// Connectセッション情報を設定し、メインアプリで利用する
					AppInfo.setConnectSessionId(connectSessionId);
					AppInfo.setConnectAppId(getConnectAppId());
					AppInfo.setEventPageUrl(bootParam);
				}
				else
				{
					Log.e("onActivityResult","Eko.getInstatns()=" + Eko.getInstance());
				}
			}
		}
		// The id stays empty when data or its extras were null, and is null when the extra key was
		// missing.
		if(connectSessionId == null || connectSessionId.isEmpty()) {
			DebugLog.d("onActivityResult" ,"connectSessionId is empty");
		}
		super.onActivityResult(reqCode,resCode,data);
		// Runs on every result, with or without a session id, so this activity always closes once
		// the started activity returns.
		finish();
	}

	public void update()
	{
		try
		{
			Bundle bundle = getIntent().getExtras();
			String loadUrl = null;
			// extrasがnullであればアプリ用のトップURLを設定する。
			if (bundle == null)
			{
				// The launch intent has no extras at all, so the URL is built from the connect app
				// id.
				String connectAppId = getConnectAppId();
				loadUrl = UrlString.getUrlConnectTop(connectAppId);
			}
			else
			{
				// Any extras select this branch, even if EKO_URL is absent and loadUrl stays null.
				loadUrl = bundle.getString("EKO_URL");
			}
			startBrowserActivity(loadUrl);

		}
		catch (android.content.ActivityNotFoundException e)
		{
			// Only a missing target activity is caught; other exceptions reach the caller, such as
			// StartView's polling thread.
			DebugLog.d("Appli_update", e.toString());
		}
	}

	public boolean isExtra()
	{
		// This is the same extras test that update() uses to choose between EKO_URL and the
		// connect top URL.
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		return(bundle != null);
	}

	// gree報酬処理実行関数【Greeアプリ以外の場合空実装】
	public static void setGreeReward(Context context)
	{
		// 何もしない
	}
}
