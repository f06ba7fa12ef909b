/*
 * Concrete receiver the alarms target, taking the process name from the package_name string
 * resource and the pushinfo drawable as icon, with onReceive handled by the base class.
 */
package jp.co.bririnix.eko_main;

import android.content.Context;
import android.content.Intent;

import jp.co.bririnix.eko_tw.R;

/**
*  PUSH定期情報UI
*/
public class AppAlarmReceiver extends AlarmReceiver {
        public void onReceive(Context context, Intent intent) {
                super.onReceive(context,intent);
        }
        public String getAppPackageName(Context context){
                return context.getString(R.string.package_name);
        }
        public int getPushInfoIconID(){
                return R.drawable.pushinfo;
        }
}
