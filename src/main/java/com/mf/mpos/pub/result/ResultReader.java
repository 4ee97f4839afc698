package com.mf.mpos.pub.result;

import java.io.UnsupportedEncodingException;

/**
 * Reads length-prefixed fields (big-endian length of lenSize bytes) from a reply body. pos[0] is
 * the read position and moves past each field; null means the body ended too soon, and then pos[0]
 * stays where it was.
 */
class ResultReader {

	static byte[] readBytes(byte[] body, int[] pos, int lenSize) {
		if (body == null || pos[0] + lenSize > body.length) {
			return null;
		}
		int len = 0;
		for (int i = 0; i < lenSize; i++) {
			len = (len << 8) | (body[pos[0] + i] & 0xFF);
		}
		if (pos[0] + lenSize + len > body.length) {
			return null;
		}
		byte[] ret = new byte[len];
		System.arraycopy(body, pos[0] + lenSize, ret, 0, len);
		pos[0] += lenSize + len;
		return ret;
	}

	static String readString(byte[] body, int[] pos, int lenSize) {
		byte[] data = readBytes(body, pos, lenSize);
		if (data == null) {
			return null;
		}
		try {
			return new String(data, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
