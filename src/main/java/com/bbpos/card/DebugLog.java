package com.bbpos.card;

/**
 * The card package's log, written through Session; it also keeps one part of the card-data key.
 */
final class DebugLog {
	static final byte[] keyMask = { (byte) 0xA1, (byte) 0x0E, (byte) 0x5C, (byte) 0xF3 };

	static void flush() {
		Session.flush();
	}
}
