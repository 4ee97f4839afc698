/*
 * Sends debug and error messages to Android's Log under the given tag, but only while
 * Config2.logEnabled is true, which is checked on each call.
 */
package com.cylalix.audio.driver.core.util;

import android.util.Log;

/**
 * 日志输出，有开关的控制
 * 
 */
public final class Logger {

	public static void debug(String TAG, String message) {
		if (Config2.logEnabled) {
			Log.d(TAG, message);
		}
	}

	public static void error(String TAG, String message) {
		if (Config2.logEnabled) {
			Log.e(TAG, message);
		}
	}

}
