/*
 * Stand-in for the StackMob Android SDK's StackMobAndroid, which no registry serves. It only sets
 * up the real StackMob Java SDK (served) once, over plain http, against the API host named by the
 * system property "stackmob.host" (host:port), by default StackMob's own host.
 */
package com.stackmob.android.sdk.common;

import android.content.Context;

import com.stackmob.sdk.api.StackMob;

public class StackMobAndroid {

	public static synchronized void init(Context context, int apiVersion, String apiKey) {
		if (StackMob.getStackMob() != null) return;
		StackMob sm = new StackMob(StackMob.OAuthVersion.Two, apiVersion, apiKey, null,
				System.getProperty("stackmob.host", StackMob.DEFAULT_API_HOST), StackMob.DEFAULT_USER_SCHEMA_NAME,
				StackMob.DEFAULT_USER_ID, StackMob.DEFAULT_PASSWORD_FIELD, StackMob.DEFAULT_REDIRECTED_CALLBACK);
		sm.getSession().setHTTPSOverride(false);
	}
}
