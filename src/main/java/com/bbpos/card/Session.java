package com.bbpos.card;

final class Session {
	private static boolean ready;
	private static String pending;
	protected static final byte[] HEADER = {(byte)0xb7, (byte)0x9b, (byte)0x9d, (byte)0x49};
	
	static {
		ready = false;
		pending = "";
	}

	protected static void init() {
	}

	/**
	 * Called for every decoded frame, before that frame is dispatched.
	 */
	protected static void flush() {
	}
}
