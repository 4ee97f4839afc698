package com.mf.mpos.pub;

/**
 * 强制联机
 */
public enum CommEnum$FORCEONLINE {
    /**
     * 否
     */
    NO(0),
    /**
     * 是
     */
    YES(1);

    private int m_force;

    CommEnum$FORCEONLINE(int force) {
        m_force = force;
    }

    /**
     * This is the flag byte sent to the device: NO is 0 and YES is 1.
     */
    public final byte toByte() {
        return (byte) m_force;
    }
}
