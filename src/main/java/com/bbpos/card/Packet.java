package com.bbpos.card;

import com.bbpos.connection.Checksum;

/**
 * A frame to or from the reader over the audio link: code, flags, big-endian data length, data,
 * and a checksum over all that precedes it.
 */
final class Packet extends Command {
	static final byte[] keyPart = { (byte) 0xD4, (byte) 0x39, (byte) 0x87, (byte) 0x1E };

	private final byte[] data;

	Packet(byte code, byte[] data) {
		this(code, (byte) 0, data);
	}

	Packet(byte code, byte flags, byte[] data) {
		super(code, flags);
		this.data = data;
	}

	final byte[] getData() {
		return data;
	}

	@Override
	protected final byte[] toBytes() {
		byte[] b = new byte[data.length + 5];
		b[0] = getCode();
		b[1] = getFlags();
		b[2] = (byte) (data.length >> 8);
		b[3] = (byte) data.length;
		System.arraycopy(data, 0, b, 4, data.length);
		byte[] head = new byte[data.length + 4];
		System.arraycopy(b, 0, head, 0, head.length);
		b[b.length - 1] = Checksum.compute(head);
		return b;
	}

	@Override
	protected final Command copy() {
		return new Packet(getCode(), getFlags(), data.clone());
	}
}
