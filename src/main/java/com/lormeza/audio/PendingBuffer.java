package com.lormeza.audio;

import java.io.ByteArrayOutputStream;

/**
 * Bytes the controller holds until they are taken.
 */
final class PendingBuffer {
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	synchronized void append(byte[] data, int length) {
		bytes.write(data, 0, length);
	}

	synchronized int size() {
		return bytes.size();
	}

	/**
	 * Returns everything held and empties the buffer.
	 */
	synchronized byte[] take() {
		byte[] all = bytes.toByteArray();
		bytes.reset();
		return all;
	}
}
