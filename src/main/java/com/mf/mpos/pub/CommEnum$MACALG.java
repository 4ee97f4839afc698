package com.mf.mpos.pub;

/**
 * MAC算法
 */
public enum CommEnum$MACALG {
    /**
     * UCB
     */
    UCB(0),
    /**
     * X99
     */
    X99(1),
    /**
     * EBC
     */
    EBC(2);

    private int m_macAlg;

    CommEnum$MACALG(int macAlg) {
        m_macAlg = macAlg;
    }

    /**
     * This is the algorithm code byte: UCB is 0, X99 is 1 and EBC is 2.
     */
    public final byte toByte() {
        return (byte) m_macAlg;
    }
}
