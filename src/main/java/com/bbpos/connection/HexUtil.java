package com.bbpos.connection;

/**
 * Hex text to bytes and back.
 */
public final class HexUtil {
	public static final byte[] keyPart = { (byte) 0x13, (byte) 0xC8, (byte) 0x6B, (byte) 0x02 };
	static WisePadController controller;

	private HexUtil() {
	}

	/**
	 * Two hex digits per byte; an odd length throws.
	 */
	public static byte[] hexToBytes(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("odd hex length");
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	/**
	 * Upper-case hex, two digits per byte.
	 */
	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			sb.append(byteToHex(bytes[i]));
		}
		return sb.toString();
	}

	public static String byteToHex(byte b) {
		String hex = Integer.toHexString(b & 0xFF).toUpperCase();
		return hex.length() < 2 ? "0" + hex : hex;
	}
}
