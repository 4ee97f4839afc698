package com.mf.mpos.pub;

/**
 * 磁道数据掩码
 */
public enum CommEnum$PANMASK {
    /**
     * 不掩码
     */
    NOMASK(0),
    /**
     * 掩码
     */
    MASK(1);

    private int m_mask;

    CommEnum$PANMASK(int mask) {
        m_mask = mask;
    }

    /**
     * This is the mask flag byte: 0 leaves track data unmasked and 1 masks it.
     */
    public final byte toByte() {
        return (byte) m_mask;
    }
}
