/*
 * Provides byte-level helpers: a hex dump, little-endian sample assembly, in-place sample
 * smoothing, a two-byte packet header, and a 16-bit CRC. Both CRC methods start from 0xFFFF and
 * feed each byte through updateCRC. appendCrc writes the CRC after the data, low byte first, and
 * verifyCrc checks the last two bytes in the same order. A buffer built by appendCrc therefore
 * passes verifyCrc when given its full length.
 */
package com.cylalix.audio.driver.core.util;

/**
 * 数据处理工具类，包括CRC校验、数据转换等
 * 
 */
public final class DataUtils {

	public static String version = "2.0";

	/**
	 * 修订版本号
	 **/
	public static String buildVersion = "2.0R1018";

	private static boolean smoothingEnabled = true;

	/**
	 * 转成16进制字符串
	 */
	public static String toHexString(byte[] bytes, int length) {
		StringBuilder builder = new StringBuilder("");
		// Returns null, not an empty string, for null or empty input or a non-positive length; a
		// length beyond bytes.length throws.
		if (bytes == null || bytes.length <= 0 || length <= 0) {
			return null;
		}

		for (int i = 0; i < length; i++) {
			String hex = Integer.toHexString(bytes[i] & 0xFF);
			// Pads single-digit values so each byte takes two characters; e.g. 0x0A becomes "0a".
			if (hex.length() < 2) {
				builder.append(0);
			}
			builder.append(hex);
		}
		return builder.toString();
	}

	/**
	 * 合并两个字节数据(按低位->高位的顺序)
	 */
	public static short combineShort(byte i1, byte i2) {
		// The first byte is masked to stay an unsigned low half, and the second keeps its sign as
		// the high half; e.g. 0x34, 0x12 gives 0x1234, and 0x00, (byte)0xFF gives -256.
		return (short) ((i1 & 0xff) | (i2 << 8));
	}

	/**
	 * 相邻信号之间做平滑处理
	 */
	public static void smooth(short[] buff, int len) {
		if (smoothingEnabled) {
			for (int i = 0; i < len - 1; i++) {
				// Walks forward, so buff[i+1] is still unchanged when it is used, and the last
				// sample is left as is; e.g. {4, 8, 2} becomes {6, 5, 2}. The sum is taken in int,
				// so it cannot overflow.
				buff[i] = (short) ((buff[i] + buff[i + 1]) >> 1);
			}
		}
	}

	/**
	 * 判断数据中是否有应答的数据标志（即 ff xx）
	 */
	public static boolean hasMarker(byte marker, byte[] packet) {
		// Only byte 1 is compared, and packets of 2 bytes or fewer are rejected.
		if (packet == null || packet.length <= 2) {
			return false;
		}
		if (marker == packet[1]) {
			return true;
		}

		return false;
	}

	/**
	 * 在数据前加上 ff 和标志字节
	 */
	public static byte[] wrapPacket(byte[] buff, int len, byte marker) {
		byte[] buffer = new byte[len + 2];
		buffer[0] = (byte) 0xFF;
		buffer[1] = marker;

		// Copies the first len bytes of buff after the header; a len larger than buff.length
		// throws.
		System.arraycopy(buff, 0, buffer, 2, len);
		return buffer;
	}

	/**
	 * CRC校验，只检查不做处理
	 */
	public static boolean verifyCrc(byte[] buffer, int dataLen) {
		// dataLen includes the two CRC bytes, so dataLen 2 checks the CRC of no data, which stays
		// 0xFFFF.
		if (buffer != null && buffer.length >= 2 && dataLen >= 2 && dataLen <= buffer.length) {
			char c = 0xFFFF;
			for (int i = 0; i < dataLen - 2; ++i) {
				c = updateCRC(c, buffer[i]);
			}
			byte crcLow = (byte) ((c) & 0xFF);
			byte crcHigh = (byte) ((c) >> 8);
			if ((crcLow == buffer[dataLen - 2]) && (crcHigh == buffer[dataLen - 1])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 添加CRC数据
	 */
	public static byte[] appendCrc(byte[] source, int sourceLen) {
		byte[] crcData = null;
		// Returns null for a null source, a length of zero or less, or a length beyond the array.
		if (source != null && sourceLen <= source.length && sourceLen > 0) {

			char c = 0xFFFF;
			for (int i = 0; i < sourceLen; ++i) {
				c = updateCRC(c, source[i]);
			}
			crcData = new byte[sourceLen + 2];
			System.arraycopy(source, 0, crcData, 0, sourceLen);
			crcData[sourceLen] = (byte) ((c) & 0xFF);
			crcData[sourceLen + 1] = (byte) ((c >> 8) & 0xFF);
		}
		return crcData;
	}

	/**
	 * 每8位一次更新 crc码
	 */
	private static char updateCRC(char crc, byte inData) {
		char q = 0;
		byte x, nData;
		// Folds the input byte into the low byte of crc, mixes the result with itself shifted left
		// by 4, and then combines it with the high byte of crc through shifts of 8, 3 and 4; the
		// cast to char keeps 16 bits.
		x = (byte) ((byte) (inData & 0x0FF) ^ (byte) (crc & 0x0FF));
		nData = (byte) (x ^ (byte) (x << 4));
		q = (char) (crc >> 8 ^ (char) (nData & 0x0FF) << 8 ^ (char) (nData & 0x0FF) << 3 ^ (char) (nData & 0x0FF) >> 4);
		return (q);
	}

}
