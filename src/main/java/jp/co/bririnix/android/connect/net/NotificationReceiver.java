/*
 * Handles a notification-tap broadcast. It opens the activity named in the extras only if the
 * package manager lists that class as a launcher activity of that package, passing push_id on to
 * it. It then posts push_id and appli_id to a report URL through HttpTask. A failed check logs and
 * returns before either the launch or the report.
 */
package jp.co.bririnix.android.connect.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.UrlString;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.d("NotificationReceiver", "onReceive");
        String packageName = intent.getStringExtra("package_name");
        String startClass = intent.getStringExtra("start_class");
        String pushId = intent.getStringExtra("push_id");
        String appliId = intent.getStringExtra("appli_id");
        if (!isLauncherActivity(context, packageName, startClass)) {
            DebugLog.e("NotificationReceiver", "not a launcher activity: " + packageName + "/" + startClass);
            return;
        }
        Intent activityIntent = new Intent().setClassName(packageName, startClass);
        activityIntent.setAction(Intent.ACTION_MAIN);
        activityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // A receiver's context is not an activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activityIntent.putExtra("push_id", pushId);
        context.startActivity(activityIntent);

        // 通知タップを報告する
        HttpTask task = new HttpTask(context, UrlString.SEND_PUSH_NOTIFICATION_TOUCH[UrlString.urlBase], new NotificationReceiverHandler(this));
        task.addPostParam("push_id", pushId);
        task.addPostParam("appli_id", appliId);
        task.execute();
    }

    /**
     * Returns true only when a launcher entry matches both the package and the class exactly. The
     * class must be given as the fully qualified name stored in activityInfo.name. Null names or a
     * null list return false.
     */
    private static boolean isLauncherActivity(Context context, String packageName, String className) {
        if (packageName == null || className == null) {
            return false;
        }
        Intent query = new Intent(Intent.ACTION_MAIN);
        query.addCategory(Intent.CATEGORY_LAUNCHER);
        query.setPackage(packageName);
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(query, 0);
        if (list == null) {
            return false;
        }
        for (ResolveInfo info : list) {
            if (info.activityInfo != null
                    && packageName.equals(info.activityInfo.packageName)
                    && className.equals(info.activityInfo.name)) {
                return true;
            }
        }
        return false;
    }
}
