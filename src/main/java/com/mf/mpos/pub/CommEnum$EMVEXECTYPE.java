package com.mf.mpos.pub;

/**
 * EMV处理类型
 */
public enum CommEnum$EMVEXECTYPE {
    /**
     * 全流程处理流程
     */
    FULL(0x06),
    /**
     * 部分流程处理流程
     */
    PART(0x01);

    private int m_type;

    CommEnum$EMVEXECTYPE(int type) {
        m_type = type;
    }

    /**
     * This is the code sent to the device: FULL is 0x06 and PART is 0x01.
     */
    public final byte toByte() {
        return (byte) m_type;
    }
}
