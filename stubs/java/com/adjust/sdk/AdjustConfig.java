/*
 * Stand-in for Adjust's AdjustConfig (ad attribution set-up): GlobalApplication builds one for
 * Adjust.onCreate; the stand-in keeps nothing of it.
 */
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
	public static final String ENVIRONMENT_PRODUCTION = "production";

	public AdjustConfig(Context context, String appToken, String environment) {
	}
}
