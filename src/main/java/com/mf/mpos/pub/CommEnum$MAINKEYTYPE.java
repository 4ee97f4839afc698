package com.mf.mpos.pub;

/**
 * 主秘钥长度
 */
public enum CommEnum$MAINKEYTYPE {
    /**
     * 单倍长秘钥
     */
    SIGNALE(1),
    /**
     * 双倍长秘钥
     */
    DOUBLE(2);

    private int m_mainKeyLen;

    CommEnum$MAINKEYTYPE(int mainKeyLen) {
        m_mainKeyLen = mainKeyLen;
    }

    /**
     * This is the key length byte: 1 for single length and 2 for double length.
     */
    public final byte toByte() {
        return (byte) m_mainKeyLen;
    }
}
