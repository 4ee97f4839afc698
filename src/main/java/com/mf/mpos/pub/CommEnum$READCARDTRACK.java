package com.mf.mpos.pub;

/**
 * 提取读取卡数据的磁道信息
 */
public enum CommEnum$READCARDTRACK {
    /**
     * 2磁道
     */
    TRACK2(2),
    /**
     * 3磁道
     */
    TRACK3(4),
    /**
     * 2，3磁道
     */
    COMBINED(6),
    /**
     * 掩码2磁道
     */
    TRACK2_N(18),
    /**
     * 掩码3磁道
     */
    TRACK3_N(20),
    /**
     * 掩码2，3磁道
     */
    COMBINED_N(22);

    private int m_track;

    CommEnum$READCARDTRACK(int track) {
        m_track = track;
    }

    /**
     * The values act as bits: 2 is track 2, 4 is track 3 and 16 is the mask, so COMBINED_N 22 is
     * 16+4+2.
     */
    public final byte toByte() {
        return (byte) m_track;
    }
}
