package com.mf.mpos.pub;

/**
 * 电源管理控制命令
 */
public enum CommEnum$POWERACTION {
    /**
     * 关闭设备电源
     */
    POWEROFF(0x01),
    /**
     * 挂起进入待机状态
     */
    SUSPEND(0x02);

    private int m_action;

    CommEnum$POWERACTION(int action) {
        this.m_action = action;
    }

    /**
     * This is the power command byte: POWEROFF is 0x01 and SUSPEND is 0x02.
     */
    public final byte toByte() {
        return (byte) m_action;
    }
}
