package com.mf.mpos.pub;

/**
 * 终端秘钥加载状态
 */
public enum CommEnum$POSSTATUS {
    /**
     * 工作秘钥加载
     */
    WORKKEYLOAD(0x00),
    /**
     * 主秘钥加载
     */
    MAINKEYLOAD(0x01),
    /**
     * KEK加载
     */
    KEKLOAD(0x02),
    /**
     * 默认状态
     */
    DEFAULT(0xFF);

    private int m_status;

    CommEnum$POSSTATUS(int status) {
        m_status = status;
    }

    /**
     * DEFAULT 0xFF narrows to byte -1, while the load states are 0 to 2.
     */
    public final byte toByte() {
        return (byte) m_status;
    }
}
