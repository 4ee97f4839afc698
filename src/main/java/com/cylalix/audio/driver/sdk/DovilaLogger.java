/*
 * Wraps android.util.Log so verbose, debug and error output all pass one static switch, is_enable,
 * which starts true and enableLog sets true again.
 */
package com.cylalix.audio.driver.sdk;

import android.util.Log;

public final class DovilaLogger {
	private static boolean is_enable = true;

	protected static void enableLog() {
		is_enable = true;
	}

	protected static void logVerbose(String tag, String msg) {
		if (is_enable)
			Log.v(tag, msg);
	}

	protected static void logDebug(String tag, String msg) {
		if (is_enable)
			Log.d(tag, msg);
	}

	protected static void logError(String tag, String msg) {
		if (is_enable)
			Log.e(tag, msg);
	}
}
