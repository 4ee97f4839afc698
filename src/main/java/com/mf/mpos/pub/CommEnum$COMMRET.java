package com.mf.mpos.pub;

/**
 * 返回错误码
 *
 */
public enum CommEnum$COMMRET {
    /**
     * 执行命令成功, 无异常错误
     */
    NOERROR,
    /**
     * 命令不支持
     */
    CMDNOTSUPPORT,
    /**
     * 参数错误
     */
    PARAMSERR,
    /**
     * 数据长度错误
     */
    DATALENERR,
    /**
     * 解析数据出错
     */
    PARSEDATAERR,
    /**
     * 校验错误
     */
    LRCDATAERR,
    /**
     * 其他错误
     */
    OTHERERR,
    /**
     * 超时
     */
    TIMEOUT,
    /**
     * 状态应答
     */
    STATUS,
    /**
     * 连接失败
     */
    CONNFAIL,
    /**
     * 连接已断开
     */
    CONNDISCONNECT,
    /**
     * 操作取消
     */
    CANCEL;

    /**
     * 获取错误码对应的显示信息
     *
     * @return 显示信息
     */
    public final String toDisplayName() {
        // Only five codes have their own display text, with CONNDISCONNECT shown as device not
        // connected. The rest, such as NOERROR, fall back to the constant name.
        return this == CANCEL ? "已取消" : this == CMDNOTSUPPORT ? "命令不支持" : this == CONNDISCONNECT ? "设备未连接" : this == CONNFAIL ? "连接失败" : this == TIMEOUT ? "接收超时" : name();
    }

}
