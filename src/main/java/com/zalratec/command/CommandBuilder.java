package com.zalratec.command;

/**
 * Builds the terminal's command frames:
 * len(2) | seq(1) | cmd(2) | result(1, 0 in a command) | bodyLen(2) | body, big-endian, where len
 * counts the bytes after itself. A reply has the same layout, plus a 4-byte MAC at the end when a
 * session key is set.
 */
public class CommandBuilder {

	/** Reads the PSAM number, terminal id and version. */
	public static final int CMD_READ_INFO = 0x0100;
	/** Ends the command in progress. */
	public static final int CMD_CANCEL = 0x0101;
	/** Reads a card and its PIN. */
	public static final int CMD_READ_CARD = 0x0102;
	/** Computes a MAC over the body. */
	public static final int CMD_MAC = 0x0103;
	/**
	 * Loads keys into the terminal. Its reply is taken even when its MAC does not match, since the
	 * terminal may already use the new keys.
	 */
	public static final int CMD_EXCHANGE = 0x0200;

	private static int sequence = 0;

	public static final byte[] readInfoCommand = buildFrame(CMD_READ_INFO, new byte[0]);
	public static final byte[] cancelCommand = buildFrame(CMD_CANCEL, new byte[0]);

	/**
	 * Body: the data as it is.
	 */
	public static byte[] buildMacCommand(byte[] data) {
		return buildFrame(CMD_MAC, data);
	}

	/**
	 * Body: p1 | p2 | p3 | flags | waitSeconds | L | data.
	 * 
	 * @param p1
	 *            , p2, p3 the read options (0,0,0 or 1,1,1), passed on as they are
	 * @param flags
	 *            which card data the terminal returns
	 * @param data
	 *            the amount text shown to the user, or null
	 * @param waitSeconds
	 *            how long the terminal waits for the card and PIN
	 */
	public static byte[] buildReadCardCommand(int p1, int p2, int p3, byte flags, byte[] data, int waitSeconds) {
		int dataLength = data == null ? 0 : data.length;
		byte[] body = new byte[6 + dataLength];
		body[0] = (byte) p1;
		body[1] = (byte) p2;
		body[2] = (byte) p3;
		body[3] = flags;
		body[4] = (byte) waitSeconds;
		body[5] = (byte) dataLength;
		if (dataLength > 0) {
			System.arraycopy(data, 0, body, 6, dataLength);
		}
		return buildFrame(CMD_READ_CARD, body);
	}

	/**
	 * Body: L | first | L | second | L | third (the PIN, MAC and track keys of the sign-in).
	 */
	public static byte[] buildExchangeCommand(byte[] first, byte[] second, byte[] third) {
		byte[] body = new byte[3 + first.length + second.length + third.length];
		int off = 0;
		for (byte[] part : new byte[][] { first, second, third }) {
			body[off++] = (byte) part.length;
			System.arraycopy(part, 0, body, off, part.length);
			off += part.length;
		}
		return buildFrame(CMD_EXCHANGE, body);
	}

	private static synchronized byte[] buildFrame(int command, byte[] body) {
		int len = 6 + body.length;
		byte[] frame = new byte[2 + len];
		frame[0] = (byte) (len >> 8);
		frame[1] = (byte) len;
		frame[2] = (byte) (++sequence);
		frame[3] = (byte) (command >> 8);
		frame[4] = (byte) command;
		frame[5] = 0;
		frame[6] = (byte) (body.length >> 8);
		frame[7] = (byte) body.length;
		System.arraycopy(body, 0, frame, 8, body.length);
		return frame;
	}
}
