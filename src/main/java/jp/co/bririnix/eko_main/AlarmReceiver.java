/*
 * Base receiver that turns an alarm broadcast into a system notification unless the app's process
 * is in the foreground. Subclasses supply the process name to look for and the small icon. The
 * intent action must be a decimal alarm id, and the TEXT and CATEGORY extras give the body text
 * and a category carried into the launch intent. Tapping the notification opens Eko with the alarm
 * data as string extras. Any exception is logged and nothing is shown.
 */
package jp.co.bririnix.eko_main;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.List;

import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.eko_tw.R;

/**
*  PUSH定期情報UI
*/
public abstract class AlarmReceiver extends BroadcastReceiver {

    /**
     * Compared with running process names, so it must equal the app's main process name for the
     * foreground check to match.
     */
    public abstract String getAppPackageName(Context context);
    /**
     * Returning -1 makes onReceive show nothing.
     */
    public abstract int getPushInfoIconID();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            //startしている時は処理しない
            if(isAppActive(context) == true){
                return;
            }
            String contentTitle = context.getString(R.string.app_alarm_title);
            String tickerText   = context.getString(R.string.app_alarm_title);
            
            Bundle bundle = intent.getExtras();
            if(bundle == null)
            {
                DebugLog.e("AlarmReceiver.onReceive","bundle null!");
                return;
            }

            // A non-numeric action throws NumberFormatException, caught at the end. This id is
            // also the notification id and the PendingIntent request code, so a later alarm with
            // the same id replaces the earlier notification.
            int id = Integer.parseInt(intent.getAction());
            String text = bundle.getString("TEXT");
            String categoryId = bundle.getString("CATEGORY");
            int iconId = getPushInfoIconID();
            // Keeps the low 24 bits: id 0x01000005 gives pushId 5, while a non-negative id below
            // 0x01000000 is unchanged.
            int pushId = id & 0x00ffffff;
            if(iconId == -1){
                DebugLog.e("AlarmReceiver.onReceive","iconId = -1");
                return;
            }
            DebugLog.d("AlarmReceiver.onReceive"
                ,"id=" + id
                + ":categoryId=" + categoryId
                + ":iconId=" + iconId
                + ":text=" + text
                + ":pushId=" + pushId
            );

            // From Android 8 a notification without an existing channel is not shown.
            NotificationManagerCompat nc = NotificationManagerCompat.from(context);
            // Runs on every alarm; creating a channel whose id already exists does not add a
            // second one.
            nc.createNotificationChannel(new NotificationChannelCompat.Builder("app_alarm", NotificationManagerCompat.IMPORTANCE_HIGH).setName(contentTitle).build());
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "app_alarm");
            builder.setSmallIcon(iconId);
            builder.setTicker(tickerText);
            builder.setContentTitle(contentTitle);
            builder.setContentText(text);
            // The notification is removed when tapped.
            builder.setAutoCancel(true);

            Intent launchIntent = new Intent(context, Eko.class);
            launchIntent.setAction(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // CATEGORY "3" gives "APP_ALARM_3"; a missing CATEGORY extra gives "APP_ALARM_null".
            launchIntent.putExtra("START_MODE", "APP_ALARM_" + categoryId);
            launchIntent.putExtra("ALARM_ID", id + "");
            launchIntent.putExtra("ALARM_CATEGORY", categoryId + "");
            launchIntent.putExtra("push_id", pushId + "");

            PendingIntent contentIntent;
            // Recent Android versions require a mutability flag, and FLAG_IMMUTABLE exists only
            // from API 23. The alarm id as request code gives each shown alarm its own extras.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                contentIntent = PendingIntent.getActivity(context, id, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }else{
                contentIntent = PendingIntent.getActivity(context, id, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            builder.setContentIntent(contentIntent);

            nc.notify(id, builder.build());
        }
        catch (Exception e) {
            DebugLog.e("AlarmReceiver.onReceive",e.toString());
        }
    }

    /**
    *  @brief アプリが起動中かをチェック
    *  @return 起動している:true
    */
    private boolean isAppActive(Context context){

        boolean result = false;
        String pkgName = getAppPackageName(context);

        //アプリ情報を取得
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        //起動中アプリ情報を取得
        //同一パッケージ名でも別のActivityが起動中の可能性があるので、ループチェック
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        if(list != null) {
            for(ActivityManager.RunningAppProcessInfo ai : list) {
                //パッケージ名が一致しているか、importanceがFOREGROUND(100)か
                if(ai.processName.equals(pkgName) && ai.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
                    //起動している
					result = true;
                    break;
                }
            }
        }

        DebugLog.d("AlarmReceiver.isAppActive"
            ,"isAppActive=" + result
        );

        return result;
    }
}
