package com.renveZa.audioDevice;

/**
 * 音频通信用到的小工具
 */
public class Utils {
    /**
     * 最近一次开始录音或播放结束的时刻（SystemClock.elapsedRealtime，毫秒），用于日志计时
     */
    public static long oldTime = 0;

    /**
     * 复制为指定长度的新数组，多出的部分补0，不足时截断
     */
    public static short[] copyOf(short[] original, int newLength) {
        short[] copy = new short[newLength];
        System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
        return copy;
    }

    /**
     * 16位采样转为小端字节序的PCM字节，例如0x1234转为0x34,0x12
     */
    public static byte[] short2Bytes(short[] data) {
        byte[] bytes = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            bytes[2 * i] = (byte) data[i];
            bytes[2 * i + 1] = (byte) (data[i] >> 8);
        }
        return bytes;
    }

    /**
     * 十六进制串转字节数组，忽略空格；长度为奇数或含非十六进制字符时返回null
     */
    public static byte[] parseHexBytesFromHexString(String hexString) {
        String hex = hexString.replace(" ", "");
        if (hex.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    /**
     * 字节数组转大写十六进制串，例如{0x0A,0xBC}转为"0ABC"
     */
    public static String bytesToHexString(byte[] data) {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }
}
