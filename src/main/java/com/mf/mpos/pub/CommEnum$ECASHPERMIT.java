package com.mf.mpos.pub;

/**
 * 电子现金交易设置参数
 */
public enum CommEnum$ECASHPERMIT {
    /**
     * 不强制终端进入电子现金终端模式
     */
    FORBIT(0),
    /**
     * 强制电子现金交易等待刷卡时立即进入电子现金终端模式
     */
    PERMIT(1);

    private int m_permit;

    CommEnum$ECASHPERMIT(int permit) {
        m_permit = permit;
    }

    /**
     * This is the byte sent to the device: FORBIT is 0 and PERMIT is 1.
     */
    public final byte toByte() {
        return (byte) m_permit;
    }
}
