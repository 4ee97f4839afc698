package com.mf.mpos.pub;

/**
 * 数据秘钥长度
 */
public enum CommEnum$WORKKEYTYPE {
    /**
     * 单倍长秘钥
     */
    SIGNALE(1),
    /**
     * 双倍长秘钥
     */
    DOUBLE(2),
    /**
     * 双倍长磁道秘钥
     */
    DOUBLEMAG(3);

    private int m_workKeyType;

    CommEnum$WORKKEYTYPE(int workKeyType) {
        m_workKeyType = workKeyType;
    }

    /**
     * This is the key type byte: 1 is single length, 2 is double length and 3 is the double-length
     * track key.
     */
    public final byte toByte() {
        return (byte) m_workKeyType;
    }
}
