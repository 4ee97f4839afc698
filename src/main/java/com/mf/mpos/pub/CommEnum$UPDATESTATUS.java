package com.mf.mpos.pub;

public enum CommEnum$UPDATESTATUS {
    /**
     * 开始升级
     */
    BEGIN,
    /**
     *     升级中
     */
    UPDATEING,
    /**
     * 升级完成
     */
    END;

    // 状态编号从1开始
    public static CommEnum$UPDATESTATUS frombyte(byte id) {
        // An id of 1 gives BEGIN and 3 gives END, while 0, a negative value or anything above 3
        // throws ArrayIndexOutOfBoundsException.
        return CommEnum$UPDATESTATUS.values()[id - 1];
    }

    public final byte toByte()
    {
        // This is the inverse of frombyte, ordinal plus one, so END sends 3.
        return (byte)(1 + this.ordinal());
    }

    public final String toDisplayName()
    {
        String mesg = "";
        switch (this) {
            case BEGIN:
                mesg = "准备升级";
                break;

            case UPDATEING:
                mesg = "升级中";
                break;

            case END:
                mesg = "已完成";
                break;
        }
        return  mesg;
    }
}
