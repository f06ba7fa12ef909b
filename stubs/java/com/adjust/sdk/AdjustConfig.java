/*
 * Stand-in for Adjust's AdjustConfig (ad attribution set-up): holds what GlobalApplication gives
 * it (context, app token, environment) so that Adjust can record it.
 */
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
	public static final String ENVIRONMENT_PRODUCTION = "production";

	final Context context;
	final String appToken;
	final String environment;

	public AdjustConfig(Context context, String appToken, String environment) {
		this.context = context;
		this.appToken = appToken;
		this.environment = environment;
	}
}
