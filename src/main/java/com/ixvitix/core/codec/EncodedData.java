package com.ixvitix.core.codec;

/**
 * 16-bit little-endian mono PCM: the first length bytes of data.
 */
public class EncodedData {
	public final byte[] data;
	public final int length;

	public EncodedData(byte[] data, int length) {
		this.data = data;
		this.length = length;
	}
}
