/*
 * Static holder for a fixed four-byte header. init and flush have empty bodies, so the flush call
 * FrameReader makes for each frame has no effect.
 */
package com.bbpos.card;

public final class Session {
	private static boolean ready;
	private static String pending;
	protected static final byte[] HEADER = {(byte)0xb7, (byte)0x9b, (byte)0x9d, (byte)0x49};
	
	static {
		ready = false;
		pending = "";
	}

	public static void init() {
	}

	public static void flush() {
	}
}
