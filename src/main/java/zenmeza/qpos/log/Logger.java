package zenmeza.qpos.log;

import android.util.Log;

/**
 * QPOS驱动的调试日志，写到logcat；由PosController.setDebugMode开关，缺省关闭。
 */
public final class Logger {
	private static final String TAG = "QPOS";
	private static volatile boolean enabled = false;

	public static void setEnabled(boolean enabled) {
		Logger.enabled = enabled;
	}

	public static void log(String message) {
		if (enabled) {
			Log.d(TAG, String.valueOf(message));
		}
	}
}
