/*
 * Stand-in for the Xpos swipe SDK's log switch (com.zenmeza.xswipe.utils.L), which no registry
 * serves: POSManage logs its calls to logcat only while isOpenLog(true) is in force.
 */
package com.zenmeza.xswipe.utils;

import android.util.Log;

public final class L {

	private static boolean open;

	public static void isOpenLog(boolean isOpen) {
		open = isOpen;
	}

	public static void d(String tag, String message) {
		if (open) {
			Log.d(tag, message);
		}
	}
}
