package com.bbpos.card;

/**
 * One part of the card-data key, kept apart from the others.
 */
final class KeyConfig {
	static final byte[] keyMask = { (byte) 0xC7, (byte) 0x48, (byte) 0x2F, (byte) 0x91 };
}
