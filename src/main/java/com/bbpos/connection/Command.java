package com.bbpos.connection;

/**
 * A frame the host sends to the reader: a Packet (a command with data) or a StatusPacket (an ack
 * or NAK for a received command).
 */
public abstract class Command {
	private final byte command;
	private final byte status;

	protected Command(byte command, byte status) {
		this.command = command;
		this.status = status;
	}

	public final byte getCommand() {
		return command;
	}

	public final byte getStatus() {
		return status;
	}

	/**
	 * The bytes as they go on the link, checksum included.
	 */
	public abstract byte[] getBytes();
}
