package com.renveZa.posAudioDevice;

import java.nio.ByteBuffer;

/**
 * 解析与读卡器之间的72字节数据包（NativeAudioDataParser.wrap组包）：
 * <pre>
 * [0]      指令码：1 普通请求，2 重发请求，3 正确收到
 * [1]      本次数据的总组数，0表示不带数据
 * [2]      本组序号，从1开始；不带数据时为0
 * [3]      本组核心数据长度，0..66
 * [4..69]  核心数据，不足补0
 * [70..71] CRC-16/CCITT（初值0xFFFF，多项式0x1021），对[0..69]计算，高字节在前
 * </pre>
 */
public class PosPackageHelper {
    public static final int PACKAGE_LEN = 72;
    public static final int HEADER_LEN = 4;
    public static final int CORE_DATA_MAX = PACKAGE_LEN - HEADER_LEN - 2;

    private byte[] raw;

    public PosPackageHelper() {
    }

    public PosPackageHelper(byte[] rawPackageData) {
        setRawPackageData(rawPackageData);
    }

    public void setRawPackageData(byte[] rawPackageData) {
        this.raw = rawPackageData;
    }

    /**
     * 长度、校验、指令码和组号都正确
     */
    public boolean isQualified() {
        if (raw == null || raw.length != PACKAGE_LEN) {
            return false;
        }
        int crc = crc16(raw, 0, PACKAGE_LEN - 2);
        if ((byte) (crc >> 8) != raw[PACKAGE_LEN - 2] || (byte) crc != raw[PACKAGE_LEN - 1]) {
            return false;
        }
        int command = raw[0];
        if (command < 1 || command > 3) {
            return false;
        }
        int groups = raw[1] & 0xff;
        int id = raw[2] & 0xff;
        int length = raw[3] & 0xff;
        if (length > CORE_DATA_MAX) {
            return false;
        }
        if (groups == 0) {
            return id == 0 && length == 0;
        }
        return id >= 1 && id <= groups;
    }

    /**
     * 读卡器要求重发上一个包
     */
    public boolean isRequireResend() {
        return getCommandCode() == 2;
    }

    public int getCommandCode() {
        return raw == null || raw.length < HEADER_LEN ? -1 : raw[0];
    }

    public byte getEntireGroupNumber() {
        return raw == null || raw.length < HEADER_LEN ? 0 : raw[1];
    }

    public byte getCurrentGroupId() {
        return raw == null || raw.length < HEADER_LEN ? 0 : raw[2];
    }

    /**
     * @return 核心数据长度，包不完整或长度越界时为-1
     */
    public int getCoreDataLength() {
        if (raw == null || raw.length != PACKAGE_LEN) {
            return -1;
        }
        int length = raw[3] & 0xff;
        return length > CORE_DATA_MAX ? -1 : length;
    }

    /**
     * 把本组核心数据追加到buffer
     *
     * @return 追加的字节数；长度越界或buffer放不下时为-1
     */
    public int getCoreData(ByteBuffer buffer) {
        int length = getCoreDataLength();
        if (length < 0 || buffer.remaining() < length) {
            return -1;
        }
        buffer.put(raw, HEADER_LEN, length);
        return length;
    }

    /**
     * CRC-16/CCITT-FALSE
     */
    public static int crc16(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
