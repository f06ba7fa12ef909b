/*
 * A black, empty view whose background thread polls every 50 ms until the Appli activity is
 * started and LicenseManager reports a licence. It then stops polling and calls Appli.update()
 * from that thread, not the UI thread.
 */
package jp.co.bririnix.eko_main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import jp.co.bririnix.android.connect.LicenseManager;

public class StartView extends View implements Runnable
{
	private Thread thread;

	public StartView(Context context)
	{
		super(context);
		setBackgroundColor(Color.BLACK);
		// ライセンスチェック、更新スレッドを開始
		thread = new Thread(this);
		thread.start();
	}

	public void destroy()
	{
		// Nulling the field ends the run loop after its current sleep.
		thread = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {}

	public void run()
	{
		while (thread != null)
		{
			LicenseManager license_mgr = LicenseManager.getInstance();
			// アクティビティが起動済みであればアップデートする。
			if ((Appli.getActivity().m_startFlag && license_mgr.isLicensed()))
			{
				// スレッドを破棄してメインアクティビティに制御を戻す。
				destroy();
				Appli.getActivity().update();
			}
			try
			{
				// 一定時間スレッドをスリープする
				Thread.sleep(50);
			}
			catch(Exception e) {}
		}
	}

}
