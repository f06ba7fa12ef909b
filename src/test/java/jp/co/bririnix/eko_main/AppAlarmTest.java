/*
 * Checks AppAlarm's local notifications end to end. setLocalNotify schedules an RTC_WAKEUP alarm a
 * given number of seconds ahead. Firing the alarm while the app is in the background posts a
 * notification, whose tap intent starts Eko with the alarm's mode and id. The foreground state is
 * faked through ActivityManager's process list, and the alarms are fired by hand through the
 * shadow AlarmManager.
 */
package jp.co.bririnix.eko_main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import jp.co.bririnix.eko_tw.R;

@RunWith(RobolectricTestRunner.class)
public class AppAlarmTest {

	private Application app;
	/**
	 * The shadow of the real AlarmManager service, used to read and fire the scheduled alarms.
	 */
	private ShadowAlarmManager alarms;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// AppAlarm keeps its context in a static field: the constructor replaces it for the instance Eko uses.
		new AppAlarm(app);
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Lists one running process under the package name, and its importance tells AppAlarm whether
	 * the app is in front.
	 */
	private void appInForeground(boolean foreground) {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		info.processName = app.getString(R.string.package_name);
		info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
	}

	private ScheduledAlarm schedule(String id, String text) {
		Eko eko = Robolectric.buildActivity(Eko.class).setup().get();
		long before = System.currentTimeMillis();
		// The arguments are the alarm id, the start mode 3, a delay of 60 and the text.
		assertTrue(AppAlarm.getInstance(eko).setLocalNotify(id, 3, 60, text));
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertNotNull(alarm);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The trigger time is 60 seconds after the call, give or take the time setLocalNotify
		// took, so 60 is a delay in seconds.
		assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);
		return alarm;
	}

	@Test
	public void alarmFiresANotificationWhoseTapStartsEkoInAlarmMode() {
		ScheduledAlarm alarm = schedule("1001", "Your stamina is full");
		appInForeground(false);
		alarms.fireAlarm(alarm);
		// Idles the main looper so the alarm's receiver runs and posts its notification.
		shadowOf(Looper.getMainLooper()).idle();

		Notification n = shadowOf(notifications).getNotification(1001);
		assertNotNull(n);
		assertEquals(app.getString(R.string.app_alarm_title), shadowOf(n).getContentTitle().toString());
		assertEquals("Your stamina is full", shadowOf(n).getContentText().toString());
		// Android 8+ drops a notification whose channel does not exist.
		assertTrue(n.getChannelId() != null && notifications.getNotificationChannel(n.getChannelId()) != null);

		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Eko.class.getName(), tap.getComponent().getClassName());
		// The start mode becomes "APP_ALARM_" followed by the mode passed to setLocalNotify, and
		// the id rides along as ALARM_ID.
		assertEquals("APP_ALARM_3", tap.getStringExtra("START_MODE"));
		assertEquals("1001", tap.getStringExtra("ALARM_ID"));
		Robolectric.buildActivity(Eko.class, tap).setup();
		// Starting Eko from the tap intent makes the app start mode the alarm id, 1001, and
		// removes that notification.
		assertEquals(1001, AppInfo.getAppStartMode());
		assertNull(shadowOf(notifications).getNotification(1001));
	}

	@Test
	public void eachShownAlarmsTapCarriesItsOwnAlarm() {
		Eko eko = Robolectric.buildActivity(Eko.class).setup().get();
		assertTrue(AppAlarm.getInstance(eko).setLocalNotify("315", 2, 60, "first"));
		assertTrue(AppAlarm.getInstance(eko).setLocalNotify("4242", 7, 60, "second"));
		appInForeground(false);
		// Both alarms fire before the looper runs, so each notification must still carry its own
		// mode and id: 2 with 315, and 7 with 4242.
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			alarms.fireAlarm(alarm);
		}
		shadowOf(Looper.getMainLooper()).idle();

		Intent first = shadowOf(shadowOf(notifications).getNotification(315).contentIntent).getSavedIntent();
		Intent second = shadowOf(shadowOf(notifications).getNotification(4242).contentIntent).getSavedIntent();
		assertEquals("APP_ALARM_2", first.getStringExtra("START_MODE"));
		assertEquals("315", first.getStringExtra("ALARM_ID"));
		assertEquals("APP_ALARM_7", second.getStringExtra("START_MODE"));
		assertEquals("4242", second.getStringExtra("ALARM_ID"));
	}

	@Test
	public void noNotificationWhileTheAppIsInTheForeground() {
		ScheduledAlarm alarm = schedule("1002", "text");
		appInForeground(true);
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		// A foreground app gets no notification at all.
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void clearCancelsTheAlarmAndANegativeTimeIsRefused() {
		schedule("1003", "text");
		// The instance is fetched with the application, not an activity, and clearing by id still
		// cancels the alarm set from Eko.
		AppAlarm.getInstance(app).clearLocalNotify("1003");
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		// A negative delay makes setLocalNotify answer false, and no alarm is scheduled.
		assertFalse(AppAlarm.getInstance(app).setLocalNotify("1004", 3, -1, "text"));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
