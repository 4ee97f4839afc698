package com.mf.mpos.pub;

/**
 * IC卡AID参数操作动作
 */
public enum CommEnum$ICAIDACTION {
    /**
     * IC卡清空AID参数
     */
    CLEAR(0x01),
    /**
     * IC卡添加AID参数
     */
    ADD(0x02),
    /**
     * IC卡删除AID参数
     */
    DELETE(0x03),
    /**
     * IC卡读取AID列表
     */
    READLIST(0x04),
    /**
     * IC卡读取指定AID参数
     */
    READAPPOINT(0x05);

    private int m_action;

    CommEnum$ICAIDACTION(int action) {
        m_action = action;
    }

    /**
     * This is the action byte for the AID command, running from 0x01 to 0x05 in declaration order.
     */
    public final byte toByte() {
        return (byte) m_action;
    }
}
