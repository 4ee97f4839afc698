package com.mf.mpos.pub;

/**
 * 秘钥索引号
 */
public enum CommEnum$KEYINDEX {
    /**
     * 主秘钥索引号0
     */
    INDEX0(0),
    /**
     * 主秘钥索引号1
     */
    INDEX1(1),
    /**
     * 主秘钥索引号2
     */
    INDEX2(2),
    /**
     * 主秘钥索引号3
     */
    INDEX3(3),
    /**
     * 主秘钥索引号4
     */
    INDEX4(4),
    /**
     * 主秘钥索引号5
     */
    INDEX5(5),
    /**
     * 主秘钥索引号6
     */
    INDEX6(6),
    /**
     * 主秘钥索引号7
     */
    INDEX7(7),
    /**
     * 主秘钥索引号8
     */
    INDEX8(8),
    /**
     * 主秘钥索引号9
     */
    INDEX9(9);

    private int m_key;

    CommEnum$KEYINDEX(int key) {
        m_key = key;
    }

    /**
     * The index byte equals the digit in the constant name, from INDEX0 as 0 to INDEX9 as 9, so
     * only indexes 0 to 9 can be sent.
     */
    public final byte toByte() {
        return (byte) m_key;
    }
}
