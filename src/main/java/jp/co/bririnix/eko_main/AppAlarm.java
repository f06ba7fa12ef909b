/*
 * Schedules and cancels one-shot alarms that wake AppAlarmReceiver, and clears shown
 * notifications. setLocalNotify puts the alarm id in the intent action and the category and text
 * in extras, the fields AlarmReceiver reads.
 */
package jp.co.bririnix.eko_main;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

import jp.co.bririnix.android.connect.DebugLog;

public class AppAlarm {

	private static AppAlarm m_instance = null ;
	/**
	 * Static, and overwritten by every constructor call, so the singleton uses whichever context
	 * was passed last.
	 */
	private static Context m_appContext = null;
	
	/**
	 * Only the first call builds the instance; later calls ignore their context.
	 */
	public static AppAlarm getInstance( Context context )
	{
		if( m_instance == null )
		{
			m_instance = new AppAlarm(context);
		}
		return m_instance;
	}

	public AppAlarm( Context context )
	{
		m_appContext = context;
	}

	/**
	 * strId must be decimal integer text for the receiver to parse. time counts seconds from now,
	 * so 0 fires at once and negatives return false; index becomes the CATEGORY extra.
	 */
	public boolean setLocalNotify(String strId, int index, int time, String text)
	{
		if( time < 0 )
		{
			DebugLog.w("Eko_setLocalNotify", "time zero!");
			return false;
		}

		Intent intent = new Intent(m_appContext.getApplicationContext(), AppAlarmReceiver.class);

		intent.setAction(strId);
		intent.putExtra("CATEGORY", "" + index);
		intent.putExtra("TEXT", text);

		PendingIntent pendingIntent;
		// Request code is 0 for every alarm, so PendingIntents differ only by action: a repeated
		// strId replaces the earlier alarm and FLAG_UPDATE_CURRENT swaps in the new extras.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			pendingIntent = PendingIntent.getBroadcast( m_appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
		}else{
			pendingIntent = PendingIntent.getBroadcast( m_appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis( System.currentTimeMillis() );
		calendar.add( Calendar.SECOND, time );

		AlarmManager alarmManager = (AlarmManager)m_appContext.getSystemService( Context.ALARM_SERVICE );
		// RTC_WAKEUP follows wall-clock time and wakes the device; from API 19 delivery may be
		// inexact.
		alarmManager.set( AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent );

		return true;
	}

	/**
	 * -1 cancels every notification; other values cancel the one notified under that id.
	 */
	public void clearLocalNotify(int id) {
		NotificationManager nc = (NotificationManager) m_appContext.getSystemService(Context.NOTIFICATION_SERVICE);

		if (nc != null) {
			if (id == -1) {
				nc.cancelAll();
			} else {
				nc.cancel(id);
			}
		}
	}

	/**
	 * Clears all shown notifications whatever the id, then cancels the pending alarm whose action
	 * equals id.
	 */
	public void clearLocalNotify(String id) {
		DebugLog.d("clearLocalNotify", "id=" + id);

		// 通知全クリア
		NotificationManager nc = (NotificationManager) m_appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nc != null) {
			nc.cancelAll();
		}

		// 定期処理停止
		Intent intent = new Intent(m_appContext.getApplicationContext(), AppAlarmReceiver.class);
		// Same component and action as in setLocalNotify give the same PendingIntent, since extras
		// do not count in the match.
		intent.setAction(id);
		PendingIntent pendingIntent;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			pendingIntent = PendingIntent.getBroadcast( m_appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
		}else{
			pendingIntent = PendingIntent.getBroadcast( m_appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );
		}
		AlarmManager alarmManager = (AlarmManager)m_appContext.getSystemService( Context.ALARM_SERVICE );
		alarmManager.cancel(pendingIntent);
		pendingIntent.cancel();
	}
}
