package com.mf.mpos.pub;

/**
 * KEK秘钥长度
 */
public enum CommEnum$KEKTYPE {
    /**
     * 单倍长秘钥
     */
    SIGNALE(1),
    /**
     * 双倍长秘钥
     */
    DOUBLE(2);

    private int m_kekType;

    CommEnum$KEKTYPE(int kekType) {
        m_kekType = kekType;
    }

    /**
     * This is the key length byte: 1 for single length and 2 for double length.
     */
    public final byte toByte() {
        return (byte) m_kekType;
    }
}
