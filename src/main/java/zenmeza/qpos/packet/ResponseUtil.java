/*
 * Converts between byte arrays and uppercase hex strings, and between ints and their big-endian
 * byte form.
 */
package zenmeza.qpos.packet;

/**
 * 响应全局工具类；
 */
public final class ResponseUtil {

	/**
	 * 转换十六进制字符串为字节数组。
	 * @param hexString 数据。
	 * @return 数据字节。
	 */
	public static byte[] fromHex(String hexString) {
		byte[] b = null;
		if (hexString != null && !hexString.equals("")) {
			// Odd lengths get a leading 0, so "ABC" becomes "0ABC" and yields {0x0A, 0xBC}. Null
			// or empty input returns null.
			if (hexString.length() == 1||hexString.length()%2!=0) {
				hexString = "0" + hexString;
			}

			String hex = "0123456789ABCDEF";
			hexString = hexString.toUpperCase();
			int len = hexString.length() / 2;
			b = new byte[len];
			char[] hc = hexString.toCharArray();
			for (int m = 0, n = 0; m < len; m++, n += 2) {
				b[m] = (byte) ((byte) (hex.indexOf(hc[n]) << 4) | (byte) hex
						.indexOf(hc[n + 1]));
			}
		}
		return b;
	}

	/**
	 * 字节数组转换成十六进制字符串。
	 * @param byteArray 字节数据。
	 * @return 数据字符串。
	 */
	public static String toHex(byte[] byteArray) {
		String result = null;
		if (byteArray != null) {
			final String CONVERT_STRING = "0123456789ABCDEF";
			final StringBuilder hexString = new StringBuilder(byteArray.length * 2);
			for (byte b : byteArray) {
				hexString.append(CONVERT_STRING.charAt((b & 0xf0) >> 4)).append(CONVERT_STRING.charAt(b & 0x0f));
			}
			result = hexString.toString();
		}
		return result;
	}

	/**
	 * 数据转换成字节。
	 * @param source 数据。
	 * @return 字节数据。
	 */
	public static byte[] intToBytes(int source) {
		// For example, 256 gives "100", which fromHex pads to {0x01, 0x00}. Negative values give
		// four bytes, so -1 becomes {0xFF, 0xFF, 0xFF, 0xFF}.
		String hexString = Integer.toHexString(source);
		if (source >= 0 && source < 10) {
			hexString = "0" + source;
		}
		return fromHex(hexString);
	}

	public static int bytesToInt(byte[] bytes) {
		int addr = 0;
		for (int i = 0; i < bytes.length; i++) {
			// Big-endian: {0x01, 0x00} gives 256. With more than four bytes, only the last four
			// survive the shifts.
			addr = addr << 8 | (bytes[i] & 0xff);
		}
		return addr;
	}
}
