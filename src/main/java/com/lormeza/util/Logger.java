package com.lormeza.util;

import android.util.Log;

/**
 * The readers' logger: one tag per class, written to logcat. The level is shared by every
 * logger and uses the android.util.Log values; messages below it are dropped. At the default,
 * INFO (4), AudioLink records no WAV files; at DEBUG (3) it does.
 */
public final class Logger {

	public static final int DEBUG = Log.DEBUG;
	public static final int INFO = Log.INFO;
	public static final int WARN = Log.WARN;

	private static int level = INFO;

	private final String tag;

	private Logger(String tag) {
		this.tag = tag;
	}

	public static Logger getLogger(Class<?> owner) {
		return new Logger(owner.getSimpleName());
	}

	public static void setLevel(int newLevel) {
		level = newLevel;
	}

	public int getLevel() {
		return level;
	}

	public void debug(String message) {
		if (level <= DEBUG) {
			Log.d(tag, String.valueOf(message));
		}
	}

	public void info(String message) {
		if (level <= INFO) {
			Log.i(tag, String.valueOf(message));
		}
	}

	public void warn(String message) {
		if (level <= WARN) {
			Log.w(tag, String.valueOf(message));
		}
	}

	/**
	 * Same as info.
	 */
	public void log(String message) {
		info(message);
	}
}
