/*
 * Application start-up that enables Adjust tracking only when the connect_app_id string parses to
 * 67 and UrlString.urlBase is URL_BASE_REAL. In that case it registers lifecycle callbacks that
 * forward each activity pause and resume to Adjust.
 */
package jp.co.bririnix.eko_tw;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;

import jp.co.bririnix.android.connect.UrlString;

public class GlobalApplication extends Application {
	public GlobalApplication (){}
	@Override
	public void onCreate() {
		super.onCreate();

		// 本番環境のときのみAdjustを有効にする
		if (Integer.parseInt(getString(R.string.connect_app_id)) == 67 && UrlString.urlBase == UrlString.URL_BASE_REAL) {
			// Reached only when both checks pass; parseInt throws NumberFormatException if
			// connect_app_id is not an integer, which fails onCreate before this line.
			AdjustConfig config = new AdjustConfig(this, "ADJUST_APP_TOKEN", AdjustConfig.ENVIRONMENT_PRODUCTION);
			Adjust.onCreate(config);
			registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
		}
	}

	private static class AdjustLifecycleCallbacks implements ActivityLifecycleCallbacks {

		@Override
		public void onActivityCreated(Activity activity, Bundle bundle) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
			// urlBase is rechecked on every callback, so once registered the callbacks forward
			// only while the base is URL_BASE_REAL.
			if (UrlString.urlBase == UrlString.URL_BASE_REAL) {
				Adjust.onPause();
			}
		}

		@Override
		public void onActivityResumed(Activity activity) {
			if (UrlString.urlBase == UrlString.URL_BASE_REAL) {
				Adjust.onResume();
			}
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}
	}

}
