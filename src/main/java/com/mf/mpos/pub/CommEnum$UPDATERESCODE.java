package com.mf.mpos.pub;

public enum CommEnum$UPDATERESCODE {
    /**
     * 成功
     */
    SUCC,
    /**
     * 参数错误
     */
    ERRPOR_PARAM,
    /**
     * 命令失败
     */
    ERROR_CMD,
    /**
     * 非法命令序列
     */
    ERROR_STATUS;

    /**
     * This maps the two-character status "00", "01" or "02"; any other string becomes
     * ERROR_STATUS, and a null status throws NullPointerException.
     */
    public static CommEnum$UPDATERESCODE fromString(String status) {
        return status.equals("00") ? SUCC : status.equals("01") ? ERRPOR_PARAM : status.equals("02") ? ERROR_CMD : ERROR_STATUS;
    }

    /**
     * The switch covers every constant, so the initial empty string is never returned.
     */
    public final String toDisplayName()
    {
        String mesg = "";
        switch (this) {
            case SUCC:
                mesg = "成功";
                break;

            case ERRPOR_PARAM:
                mesg = "参数错误";
                break;

            case ERROR_CMD:
                mesg = "命令失败";
                break;

            case ERROR_STATUS:
                mesg = "非法命令序列";
                break;
        }
        return  mesg;
    }

}
