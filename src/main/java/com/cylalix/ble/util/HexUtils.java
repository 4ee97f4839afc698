/*
 * Formats bytes as lowercase two-digit hex with no separators for log output.
 */
package com.cylalix.ble.util;

public class HexUtils {

    private static String TAG = HexUtils.class.getSimpleName();

    /**
     * Null gives an empty string; e.g. {0x0A, (byte) 0xFF} gives "0aff".
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        } else {
            StringBuffer buf = new StringBuffer();
            for (byte b : bytes) {
                if ((b & 0xFF) < 0x10)
                    buf.append('0');
                buf.append(Integer.toHexString(b & 0xFF));
            }
            return buf.toString();
        }
    }

    /**
     * Converts only the first len bytes; len of zero or less returns null, and a len beyond the
     * array throws ArrayIndexOutOfBoundsException.
     */
    public static String toHexStringOfLength(byte[] byteArray, int len) {
        StringBuilder strBuff = new StringBuilder("");
        String strTemp;
        if (len <= 0)
            return null;

        for (int i = 0; i < len; i++) {
            strTemp = Integer.toHexString(byteArray[i] & 0xFF);

            if (strTemp.length() < 2)
                strBuff.append(0);

            strBuff.append(strTemp);
        }
        return strBuff.toString();
    }

}
