package com.bbpos.controller;

import java.io.ByteArrayOutputStream;

/**
 * Bytes received on a BLE link, waiting to be read through a PipeStream.
 */
public final class PipeBuffer {
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	public synchronized void write(byte[] data) {
		bytes.write(data, 0, data.length);
	}

	synchronized int available() {
		return bytes.size();
	}

	/**
	 * Takes up to length bytes from the front.
	 */
	synchronized int take(byte[] buffer, int offset, int length) {
		byte[] all = bytes.toByteArray();
		int n = Math.min(length, all.length);
		System.arraycopy(all, 0, buffer, offset, n);
		bytes.reset();
		bytes.write(all, n, all.length - n);
		return n;
	}
}
