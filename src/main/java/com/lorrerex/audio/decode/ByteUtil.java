package com.lorrerex.audio.decode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;

/**
 * Byte and hex helpers shared by the readers' drivers and the app. Hex text is upper case.
 */
public final class ByteUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private ByteUtil() {
	}

	public static int toUnsigned(byte b) {
		return b & 0xFF;
	}

	/**
	 * One byte as two hex digits, for example -2 as "FE".
	 */
	public static String byteToHex(byte b) {
		return new String(new char[] { HEX[(b >> 4) & 0x0F], HEX[b & 0x0F] });
	}

	/**
	 * The first len bytes as hex.
	 */
	public static String toHexString(byte[] data, int len) {
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = 0; i < len; i++) {
			sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
		}
		return sb.toString();
	}

	public static String toHex(byte[] data) {
		return toHexString(data, data.length);
	}

	/**
	 * Hex text to bytes, either case. An odd trailing digit is ignored.
	 */
	public static byte[] fromHex(String hex) {
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			out[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return out;
	}

	/**
	 * The first len bytes as text, one character per byte.
	 */
	public static String toText(byte[] data, int len) {
		return new String(data, 0, len, StandardCharsets.ISO_8859_1);
	}

	/**
	 * The big-endian unsigned 16-bit length in bytes 0 and 1.
	 */
	public static int readLength(byte[] data) {
		return toUnsigned(data[0]) * 256 + toUnsigned(data[1]);
	}

	/**
	 * Copies len bytes of src into dst at off and returns dst, or a larger copy of it when the
	 * bytes do not fit.
	 */
	public static byte[] append(byte[] dst, int off, byte[] src, int len) {
		if (off + len > dst.length) {
			byte[] bigger = new byte[Math.max(off + len, dst.length * 2)];
			System.arraycopy(dst, 0, bigger, 0, off);
			dst = bigger;
		}
		System.arraycopy(src, 0, dst, off, len);
		return dst;
	}

	/**
	 * Little-endian, as a WAV header stores it: 4 bytes.
	 */
	public static byte[] toBytes(int value) {
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}

	/**
	 * Little-endian: 2 bytes.
	 */
	public static byte[] toBytes(short value) {
		return new byte[] { (byte) value, (byte) (value >> 8) };
	}

	/**
	 * An amount in cents as "RMB x.xx元", for example "1250" as "RMB 12.50元". The callers cut
	 * the last character and the "RMB" off.
	 */
	public static String formatAmount(String cents) {
		BigDecimal yuan = new BigDecimal(cents.trim()).movePointLeft(2).setScale(2, RoundingMode.HALF_UP);
		return "RMB " + yuan.toPlainString() + "元";
	}
}
