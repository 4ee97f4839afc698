package com.bbpos.card;

/**
 * One part of the card-data key, kept apart from the others.
 */
final class KeySeed {
	static final byte[] keyPart = { (byte) 0x0B, (byte) 0xE6, (byte) 0x53, (byte) 0xAD };
}
