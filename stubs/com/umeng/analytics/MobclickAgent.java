/*
 * Stands in for Umeng's analytics agent (com.umeng.analytics.MobclickAgent), which no Maven
 * repository serves. It would send usage sessions to an outside service; here it does nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
