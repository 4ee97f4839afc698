package com.bbpos.card;

/**
 * One part of the card-data key, kept apart from the others.
 */
final class KeySchedule {
	static final byte[] keyMask = { (byte) 0x35, (byte) 0xB9, (byte) 0x7A, (byte) 0x14 };
}
