/*
 * Converts between byte arrays and hex text: toHex writes two lowercase digits per byte, and
 * fromHex parses pairs of digits back into bytes.
 */
package com.cylalix.codec;

/**
 * <p>
 * HEX编解码器
 * </p>
 */
public final class HexUtil {
    private static String HEX_CHARS = "0123456789ABCDEF";

    /**
     * 实现字节到hex字符串的编码
     *
     * @param data 字节数组
     * @return hex字符串
     */
    public static String toHex(byte[] data) {
        // 字节数组为null,直接返回空字符串
        if (data == null)
            return "";

        StringBuffer buffer = new StringBuffer();
        for (int i = 0, len = data.length; i < len; i++) {
            // Values below 16 are padded, so 0x0A becomes "0a" instead of "a".
            if ((data[i] & 0XFF) < 16) {
                buffer.append('0');
            }
            buffer.append(Integer.toHexString(data[i] & 0Xff));
        }
        return buffer.toString();
    }

    /**
     * 实现hex字符串到字节的编码
     *
     * @param s hex字符串
     * @return 字节数组
     */
    public static byte[] fromHex(String s) {
        byte[] bytes = null;

        // s为null或长度为0或者长度为奇数的字符串非法,直接返回null
        if (s == null || s.length() == 0 || s.length() % 2 != 0)
            return bytes;

        bytes = new byte[s.length() / 2];
        StringBuffer sb = new StringBuffer(s);
        for (int i = 0; i < sb.length() - 1; i += 2) {
            String item = s.substring(i, i + 2);
            // Integer.parseInt accepts either letter case and throws NumberFormatException on a
            // pair that is not hex; the cast keeps the low 8 bits, so "FF" becomes -1.
            byte n = (byte) Integer.parseInt(item, 16);
            bytes[i / 2] = n;
        }
        return bytes;
    }

}
