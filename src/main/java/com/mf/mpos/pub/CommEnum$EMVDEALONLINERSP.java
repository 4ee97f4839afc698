package com.mf.mpos.pub;

/**
 * 联机结果响应
 */
public enum CommEnum$EMVDEALONLINERSP {
    /**
     * 返回主机联机成功，继续交易流程
     */
    SUCC(0x01),
    /**
     * 返回主机拒绝，继续交易流程
     */
    GAC2_AAC(0x02),
    /**
     * 继续交易流程
     */
    GOTOONLINE(0x03),
    /**
     * 返回主机拒绝，终止交易
     */
    REJECT(0x04),
    /**
     * 转换到刷卡完成交易
     */
    GOTOSTRIPE(0xFE),
    /**
     * 联机交易失败后处理
     */
    FAIL(0xFF);

    private int m_result;

    CommEnum$EMVDEALONLINERSP(int result) {
        m_result = result;
    }

    /**
     * The narrowing cast keeps only the low byte, so GOTOSTRIPE 0xFE becomes -2 and FAIL 0xFF
     * becomes -1.
     */
    public final byte toByte() {
        return (byte) m_result;
    }
}
