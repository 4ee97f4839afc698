package com.mf.mpos.util;

/**
 * Small helpers shared by the transports.
 */
public class Misc {

	/**
	 * Sleeps for ms milliseconds; an interrupt ends the sleep early.
	 */
	public static void Sleep(long ms)
	{
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
