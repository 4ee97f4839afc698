package com.mf.mpos.pub;

/**
 * 卡类型
 */
public enum CommEnum$SWIPECARDTYPE {
    /**
     * 用户取消
     */
    USERCACEL,
    /**
     * 磁条卡
     */
    MAGCARD,
    /**
     * IC卡
     */
    ICCARD,
    /**
     * RIID卡
     */
    RFID,
    /**
     * 强制使用IC卡
     */
    FORCEIC,
    /**
     * 超时
     */
    TIMEOVER,
    /**
     * 校验错误
     */
    CHECKERR;

    /**
     * Every constant has its own text, so the name() fallback is reached only by a constant added
     * without one.
     */
    public final String toDisplayName() {
        return this == USERCACEL ? "用户取消" : this == MAGCARD ? "磁条卡" : this == ICCARD ? "IC卡" : this == RFID ? "RIID卡" : this == FORCEIC ? "强制使用IC卡" : this == TIMEOVER ? "超时" : this == CHECKERR ? "校验错误" : name();
    }
}
