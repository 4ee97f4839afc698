/*
 * Reads the body length from a response header whose byte 0 must be 0x80, returning -1 otherwise.
 */
package com.cylalix.ble.util;

import android.util.Log;

public final class ResponseParser {

    /**
     * 解析返回数据的长度
     */
    public static int parseLength(byte[] data) {
        int length;
        if (data[0] != ((byte) 0x80)) {
            Log.e("CCID", "Response Data Head is not 0x80!");
            length = -1;
        } else {
            //收到的第一条数据，第1到4字节是数据长度（低字节在前）
            int sum[] = {0, 0, 0, 0};
            for (int i = 0; i < 4; i++) {
                // Each byte is made unsigned, then scaled by its position; e.g. bytes 2C 01 00 00
                // give 44 + 256 = 300.
                sum[i] = (data[i + 1] < 0) ? (256 + data[i + 1]) : data[i + 1];
                sum[i] = sum[i] * (1 << (i * 8));
            }
            length = sum[0] + sum[1] + sum[2] + sum[3];
        }
        return length;
    }

}
