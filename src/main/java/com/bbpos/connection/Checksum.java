package com.bbpos.connection;

/**
 * Checksums of the reader's packets.
 */
public final class Checksum {
	public static final byte[] keyPart = { (byte) 0x5A, (byte) 0x21, (byte) 0x9E, (byte) 0x47 };

	private Checksum() {
	}

	/**
	 * Packet checksum: the XOR of all bytes.
	 */
	public static byte compute(byte[] data) {
		byte cs = 0;
		for (int i = 0; i < data.length; i++) {
			cs ^= data[i];
		}
		return cs;
	}

	/**
	 * The low byte of the sum of all bytes, unsigned.
	 */
	public static int sum(byte[] data) {
		int sum = 0;
		for (int i = 0; i < data.length; i++) {
			sum += data[i] & 0xFF;
		}
		return sum & 0xFF;
	}
}
