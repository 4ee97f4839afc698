package com.mf.mpos.pub;

/**
 * 打开有卡操作卡类型
 */
public enum CommEnum$OPENCARDTYPE {
    /**
     * 检测磁卡
     */
    MAGCARD(0x01),
    /**
     * 检测IC卡
     */
    IC(0x02),
    /**
     * 组合检测
     */
    COMBINED(0x03);

    private int m_type;

    CommEnum$OPENCARDTYPE(int type) {
        m_type = type;
    }

    /**
     * COMBINED 0x03 is MAGCARD 0x01 and IC 0x02 ORed together.
     */
    public final byte toByte() {
        return (byte) m_type;
    }
}
