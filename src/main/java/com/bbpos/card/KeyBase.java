package com.bbpos.card;

/**
 * One part of the card-data key, kept apart from the others.
 */
final class KeyBase {
	static final byte[] keyPart = { (byte) 0x7F, (byte) 0x34, (byte) 0xD2, (byte) 0x68 };
}
