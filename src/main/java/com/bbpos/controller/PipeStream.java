package com.bbpos.controller;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream over a PipeBuffer; reads do not block, the read thread polls available().
 */
public final class PipeStream extends InputStream {
	private final PipeBuffer buffer;
	private boolean closed;

	public PipeStream(PipeBuffer buffer) {
		this.buffer = buffer;
	}

	@Override
	public int available() throws IOException {
		if (closed) {
			throw new IOException("closed");
		}
		return buffer.available();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (closed) {
			throw new IOException("closed");
		}
		return buffer.take(b, off, len);
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
	}

	@Override
	public void close() {
		closed = true;
	}
}
