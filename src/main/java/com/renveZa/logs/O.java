/*
 * Static debug logger: d1 and d2 write to logcat only when Config.DEBUG_1 or DEBUG_2 is set, and
 * then forward the same text to one shared listener if one is registered.
 */
package com.renveZa.logs;

import android.util.Log;

import com.renveZa.config.Config;

public class O
{
	public static interface OnLogListener
	{
		public void onLogListen(String log, String tag);
	}

	public static OnLogListener	listener	= null;

	/**
	 * Logs under the tag "hello" but passes a null tag to the listener.
	 */
	public static void d1(String log)
	{
		if (Config.DEBUG_1)
		{
			Log.i("hello", log);
			if (listener != null)
				listener.onLogListen(log, null);
		}
	}

	public static void d1(String log, String tag)
	{
		if (Config.DEBUG_1)
		{
			Log.i(tag, log);
			if (listener != null)
				listener.onLogListen(log, tag);
		}
	}

	public static void d2(String log)
	{
		if (Config.DEBUG_2)
		{
			Log.i("hello", log);
			if (listener != null)
				listener.onLogListen(log, null);
		}
	}

	public static void d2(String log, String tag)
	{
		if (Config.DEBUG_2)
		{
			Log.i(tag, log);
			if (listener != null)
				listener.onLogListen(log, tag);
		}
	}

	/**
	 * Replaces the single listener for all callers; null stops forwarding.
	 */
	public static void setListener(OnLogListener listener)
	{
		O.listener = listener;
	}
}
