package com.bbpos.connection;

/**
 * Command with data: cmd, status, 16-bit big-endian length, data, checksum.
 */
public class Packet extends Command {
	private final byte[] data;

	public Packet(byte command, byte[] data) {
		this(command, (byte) 0, data);
	}

	public Packet(byte command, byte status, byte[] data) {
		super(command, status);
		this.data = (data == null) ? new byte[0] : data;
	}

	public final byte[] getData() {
		return data;
	}

	@Override
	public byte[] getBytes() {
		byte[] bytes = new byte[data.length + 5];
		bytes[0] = getCommand();
		bytes[1] = getStatus();
		bytes[2] = (byte) (data.length >> 8);
		bytes[3] = (byte) data.length;
		System.arraycopy(data, 0, bytes, 4, data.length);
		byte[] body = new byte[data.length + 4];
		System.arraycopy(bytes, 0, body, 0, body.length);
		bytes[bytes.length - 1] = Checksum.compute(body);
		return bytes;
	}
}
