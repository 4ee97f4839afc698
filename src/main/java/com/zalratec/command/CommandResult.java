package com.zalratec.command;

/**
 * One reply of the terminal (Vpos, BlueVpos) parsed: the frame fields, then what the command
 * returned. Byte arrays the reply did not carry stay null.
 */
public class CommandResult {
	/** Frame sequence number (byte 2). */
	public byte sequence;
	/** Command code (bytes 3-4). */
	public byte[] commandCode;
	/**
	 * 0 ok, 1 timeout, -1 no reply or bad checksum, 10 user cancel, -9 or -1 invalid frame, -2 MAC
	 * mismatch; other values come from the terminal.
	 */
	public byte resultCode;
	/** The frame's body. */
	public byte[] data;
	/** The MAC at the end of the frame, when a session key is set. */
	public byte[] responseMac;

	/** getMac: the MAC computed; card read: the MAC over the card data. */
	public byte[] mac;
	/** Plain track data, when the terminal sends it unencrypted. */
	public byte[] track2;
	public byte[] track3;
	public byte[] encryptedCardNo;
	public byte[] encryptedTrack;
	/** The PIN block. */
	public byte[] password;
	public byte[] psamNo;
	public byte[] terminalNo;
	/** Terminal version text. */
	public byte[] version;
}
