package com.ixvitix.core.stream;

/**
 * Where an AudioReader keeps what it records: the WAV file, while recording is on.
 */
final class RecordBuffer {
	private final FskFileWriter writer;

	RecordBuffer(FskFileWriter writer) {
		this.writer = writer;
	}

	void append(byte[] data, int length) {
		writer.writeData(data, length);
	}
}
