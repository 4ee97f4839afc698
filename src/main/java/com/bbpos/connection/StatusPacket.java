package com.bbpos.connection;

/**
 * Status frame: F1, cmd, status, checksum. Received from the reader, and sent by the host as an
 * ack (status 00) or NAK (status F2).
 */
public class StatusPacket extends Command {

	public StatusPacket(byte command, byte status) {
		super(command, status);
	}

	@Override
	public byte[] getBytes() {
		byte[] body = new byte[] { (byte) 0xF1, getCommand(), getStatus() };
		return new byte[] { body[0], body[1], body[2], Checksum.compute(body) };
	}
}
