package com.bbpos.card;

/**
 * One part of the card-data key, kept apart from the others.
 */
final class MaskTable {
	static final byte[] keyMask = { (byte) 0x6E, (byte) 0x1D, (byte) 0xA4, (byte) 0x3B };
}
