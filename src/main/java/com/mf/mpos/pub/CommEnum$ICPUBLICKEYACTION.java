package com.mf.mpos.pub;

/**
 * IC卡公钥操作
 */
public enum CommEnum$ICPUBLICKEYACTION {
    /**
     * 清空公钥参数
     */
    CLEAR(0x01),
    /**
     * 添加公钥参数
     */
    ADD(0x02),
    /**
     * 删除公钥参数
     */
    DELETE(0x03),
    /**
     * IC卡读取公钥列表
     */
    READLIST(0x04),
    /**
     * IC卡读取指定公钥参数
     */
    READAPPOINT(0x05);

    private int m_action;

    CommEnum$ICPUBLICKEYACTION(int action) {
        m_action = action;
    }

    /**
     * This is the action byte for the public key command, with CLEAR through READAPPOINT mapping
     * to 0x01 through 0x05.
     */
    public final byte toByte() {
        return (byte) m_action;
    }
}
