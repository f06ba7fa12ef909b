/*
 * A push receiver that loads the project config file named by the connectsdkcfg string, then
 * passes the intent to the base receiver. It supplies the base class with this app's package,
 * start activity, name, connect app id and notification icon, all taken from resources.
 */
package jp.co.bririnix.eko_tw;

import android.content.Context;
import android.content.Intent;

import jp.co.bririnix.android.connect.ProjectConfig;
import jp.co.bririnix.android.connect.net.C2DMDataReceiverBase;

public class C2DMDataReceiver extends C2DMDataReceiverBase {
	/* (non-Javadoc)
	 * @see jp.co.bririnix.android.connect.net.C2DMDataReceiverBase#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Read first so the base onReceive works with this app's settings.
		ProjectConfig.readFile(context.getString(R.string.connectsdkcfg));
		super.onReceive(context, intent);
	}

	@Override
	public String getAppliPackageName(Context context) {
		return context.getString(R.string.package_name);
	}

	@Override
	public String getAppliStartActivityName(Context context) {
		return context.getString(R.string.start_class);
	}

	@Override
	public String getAppliName(Context context) {
		return context.getString(R.string.app_name);
	}

	@Override
	public String getConnectApplicationID(Context context) {
		return context.getString(R.string.connect_app_id);
	}

	@Override
	public int getAppliNameID() {
		return R.string.app_name;
	}

	@Override
	public int getPushInfoIconID() {
		return R.drawable.pushinfo;
	}


}
