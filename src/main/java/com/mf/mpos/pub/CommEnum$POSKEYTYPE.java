package com.mf.mpos.pub;

/**
 * 用户密码输入状态
 */
public enum CommEnum$POSKEYTYPE {
    /**
     * 确认
     */
    OK(0x00),
    /**
     * 取消
     */
    CANCEL(0x06);

    private int m_key;

    CommEnum$POSKEYTYPE(int key) {
        m_key = key;
    }

    /**
     * This is the key status byte: OK is 0x00 and CANCEL is 0x06.
     */
    public final byte toByte() {
        return (byte) m_key;
    }
}
