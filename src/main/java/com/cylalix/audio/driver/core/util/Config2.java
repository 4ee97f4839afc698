/*
 * Holds process-wide settings as mutable public statics that any code can change at run time: mode
 * numbers with an idle default, switches for logging and timing, network timeouts and a retry
 * count, and audio framing values. Logger reads logEnabled on every call, so a change there takes
 * effect at once.
 */
package com.cylalix.audio.driver.core.util;

/**
 * 运行参数配置
 * 
 */
public final class Config2 {

	public static int modeIdle = 0;
	public static int modeRecord = 1;
	public static int modePlay = 2;
	public static int modeFile = 3;
	/**
	 * Copies modeIdle's value when the class loads; changing modeIdle later does not change this.
	 */
	public static int defaultMode = modeIdle;

	public static boolean logEnabled = true;
	public static boolean timingEnabled = false;
	public static boolean verboseLog = false;
	public static boolean dumpAudio = false;

	public static int connectTimeoutMs = 3000;
	public static int readTimeoutMs = 3000;
	public static int maxRetries = 4;

	public static int channelCount = 1;
	public static boolean autoGain = true;
	public static int frameOffset = 0;
	public static int frameIndex = 0;
	public static int chunkSizeMs = 250;
	public static long pauseDelayMs = 1500;
	public static boolean keepAlive = true;

}
