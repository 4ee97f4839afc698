package com.bbpos.card;

/**
 * One part of the card-data key, kept apart from the others.
 */
final class KeyTable {
	static final byte[] keyMask = { (byte) 0x92, (byte) 0x57, (byte) 0x0C, (byte) 0xE8 };
}
