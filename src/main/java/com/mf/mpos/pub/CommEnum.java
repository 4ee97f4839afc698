package com.mf.mpos.pub;

public class CommEnum {

/**
 * 返回错误码
 *
 */
public enum COMMRET {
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

/**
 * 电子现金交易设置参数
 */
public enum ECASHPERMIT {
    /**
     * 不强制终端进入电子现金终端模式
     */
    FORBIT(0),
    /**
     * 强制电子现金交易等待刷卡时立即进入电子现金终端模式
     */
    PERMIT(1);

    private int m_permit;

    ECASHPERMIT(int permit) {
        m_permit = permit;
    }

    /**
     * This is the byte sent to the device: FORBIT is 0 and PERMIT is 1.
     */
    public final byte toByte() {
        return (byte) m_permit;
    }
}

/**
 * 联机结果响应
 */
public enum EMVDEALONLINERSP {
    /**
     * 返回主机联机成功，继续交易流程
     */
    SUCC(0x01),
    /**
     * 返回主机拒绝，继续交易流程
     */
    GAC2_AAC(0x02),
    /**
     * 继续交易流程
     */
    GOTOONLINE(0x03),
    /**
     * 返回主机拒绝，终止交易
     */
    REJECT(0x04),
    /**
     * 转换到刷卡完成交易
     */
    GOTOSTRIPE(0xFE),
    /**
     * 联机交易失败后处理
     */
    FAIL(0xFF);

    private int m_result;

    EMVDEALONLINERSP(int result) {
        m_result = result;
    }

    /**
     * The narrowing cast keeps only the low byte, so GOTOSTRIPE 0xFE becomes -2 and FAIL 0xFF
     * becomes -1.
     */
    public final byte toByte() {
        return (byte) m_result;
    }
}

/**
 * EMV处理类型
 */
public enum EMVEXECTYPE {
    /**
     * 全流程处理流程
     */
    FULL(0x06),
    /**
     * 部分流程处理流程
     */
    PART(0x01);

    private int m_type;

    EMVEXECTYPE(int type) {
        m_type = type;
    }

    /**
     * This is the code sent to the device: FULL is 0x06 and PART is 0x01.
     */
    public final byte toByte() {
        return (byte) m_type;
    }
}

/**
 * 强制联机
 */
public enum FORCEONLINE {
    /**
     * 否
     */
    NO(0),
    /**
     * 是
     */
    YES(1);

    private int m_force;

    FORCEONLINE(int force) {
        m_force = force;
    }

    /**
     * This is the flag byte sent to the device: NO is 0 and YES is 1.
     */
    public final byte toByte() {
        return (byte) m_force;
    }
}

/**
 * IC卡AID参数操作动作
 */
public enum ICAIDACTION {
    /**
     * IC卡清空AID参数
     */
    CLEAR(0x01),
    /**
     * IC卡添加AID参数
     */
    ADD(0x02),
    /**
     * IC卡删除AID参数
     */
    DELETE(0x03),
    /**
     * IC卡读取AID列表
     */
    READLIST(0x04),
    /**
     * IC卡读取指定AID参数
     */
    READAPPOINT(0x05);

    private int m_action;

    ICAIDACTION(int action) {
        m_action = action;
    }

    /**
     * This is the action byte for the AID command, running from 0x01 to 0x05 in declaration order.
     */
    public final byte toByte() {
        return (byte) m_action;
    }
}

/**
 * IC卡公钥操作
 */
public enum ICPUBLICKEYACTION {
    /**
     * 清空公钥参数
     */
    CLEAR(0x01),
    /**
     * 添加公钥参数
     */
    ADD(0x02),
    /**
     * 删除公钥参数
     */
    DELETE(0x03),
    /**
     * IC卡读取公钥列表
     */
    READLIST(0x04),
    /**
     * IC卡读取指定公钥参数
     */
    READAPPOINT(0x05);

    private int m_action;

    ICPUBLICKEYACTION(int action) {
        m_action = action;
    }

    /**
     * This is the action byte for the public key command, with CLEAR through READAPPOINT mapping
     * to 0x01 through 0x05.
     */
    public final byte toByte() {
        return (byte) m_action;
    }
}

/**
 * KEK秘钥长度
 */
public enum KEKTYPE {
    /**
     * 单倍长秘钥
     */
    SIGNALE(1),
    /**
     * 双倍长秘钥
     */
    DOUBLE(2);

    private int m_kekType;

    KEKTYPE(int kekType) {
        m_kekType = kekType;
    }

    /**
     * This is the key length byte: 1 for single length and 2 for double length.
     */
    public final byte toByte() {
        return (byte) m_kekType;
    }
}

/**
 * 秘钥索引号
 */
public enum KEYINDEX {
    /**
     * 主秘钥索引号0
     */
    INDEX0(0),
    /**
     * 主秘钥索引号1
     */
    INDEX1(1),
    /**
     * 主秘钥索引号2
     */
    INDEX2(2),
    /**
     * 主秘钥索引号3
     */
    INDEX3(3),
    /**
     * 主秘钥索引号4
     */
    INDEX4(4),
    /**
     * 主秘钥索引号5
     */
    INDEX5(5),
    /**
     * 主秘钥索引号6
     */
    INDEX6(6),
    /**
     * 主秘钥索引号7
     */
    INDEX7(7),
    /**
     * 主秘钥索引号8
     */
    INDEX8(8),
    /**
     * 主秘钥索引号9
     */
    INDEX9(9);

    private int m_key;

    KEYINDEX(int key) {
        m_key = key;
    }

    /**
     * The index byte equals the digit in the constant name, from INDEX0 as 0 to INDEX9 as 9, so
     * only indexes 0 to 9 can be sent.
     */
    public final byte toByte() {
        return (byte) m_key;
    }
}

/**
 * MAC算法
 */
public enum MACALG {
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

    MACALG(int macAlg) {
        m_macAlg = macAlg;
    }

    /**
     * This is the algorithm code byte: UCB is 0, X99 is 1 and EBC is 2.
     */
    public final byte toByte() {
        return (byte) m_macAlg;
    }
}

/**
 * 主密钥密文类型
 */
public enum MAINKEYENCRYPT {
    /**
     * 由KEK加密
     */
    KEK(0),
    /**
     * 由主密钥加密
     */
    MAINKEY(1),
    /**
     * 明文下载
     */
    PLAINTEXT(2),
    /**
     * 由特定序号的KEK加密
     */
    KEK_SN(3);

    private int m_encrypt;

    MAINKEYENCRYPT(int encrypt) {
        m_encrypt = encrypt;
    }

    /**
     * This is the ciphertext type byte, from 0 to 3, where PLAINTEXT 2 means the key is sent
     * unencrypted.
     */
    public final byte toByte() {
        return (byte) m_encrypt;
    }
}

/**
 * 主秘钥长度
 */
public enum MAINKEYTYPE {
    /**
     * 单倍长秘钥
     */
    SIGNALE(1),
    /**
     * 双倍长秘钥
     */
    DOUBLE(2);

    private int m_mainKeyLen;

    MAINKEYTYPE(int mainKeyLen) {
        m_mainKeyLen = mainKeyLen;
    }

    /**
     * This is the key length byte: 1 for single length and 2 for double length.
     */
    public final byte toByte() {
        return (byte) m_mainKeyLen;
    }
}

/**
 * 打开有卡操作卡类型
 */
public enum OPENCARDTYPE {
    /**
     * 检测磁卡
     */
    MAGCARD(0x01),
    /**
     * 检测IC卡
     */
    IC(0x02),
    /**
     * 组合检测
     */
    COMBINED(0x03);

    private int m_type;

    OPENCARDTYPE(int type) {
        m_type = type;
    }

    /**
     * COMBINED 0x03 is MAGCARD 0x01 and IC 0x02 ORed together.
     */
    public final byte toByte() {
        return (byte) m_type;
    }
}

/**
 * 磁道数据掩码
 */
public enum PANMASK {
    /**
     * 不掩码
     */
    NOMASK(0),
    /**
     * 掩码
     */
    MASK(1);

    private int m_mask;

    PANMASK(int mask) {
        m_mask = mask;
    }

    /**
     * This is the mask flag byte: 0 leaves track data unmasked and 1 masks it.
     */
    public final byte toByte() {
        return (byte) m_mask;
    }
}

/**
 * 用户密码输入状态
 */
public enum POSKEYTYPE {
    /**
     * 确认
     */
    OK(0x00),
    /**
     * 取消
     */
    CANCEL(0x06);

    private int m_key;

    POSKEYTYPE(int key) {
        m_key = key;
    }

    /**
     * This is the key status byte: OK is 0x00 and CANCEL is 0x06.
     */
    public final byte toByte() {
        return (byte) m_key;
    }
}

/**
 * 终端秘钥加载状态
 */
public enum POSSTATUS {
    /**
     * 工作秘钥加载
     */
    WORKKEYLOAD(0x00),
    /**
     * 主秘钥加载
     */
    MAINKEYLOAD(0x01),
    /**
     * KEK加载
     */
    KEKLOAD(0x02),
    /**
     * 默认状态
     */
    DEFAULT(0xFF);

    private int m_status;

    POSSTATUS(int status) {
        m_status = status;
    }

    /**
     * DEFAULT 0xFF narrows to byte -1, while the load states are 0 to 2.
     */
    public final byte toByte() {
        return (byte) m_status;
    }
}

/**
 * 电源管理控制命令
 */
public enum POWERACTION {
    /**
     * 关闭设备电源
     */
    POWEROFF(0x01),
    /**
     * 挂起进入待机状态
     */
    SUSPEND(0x02);

    private int m_action;

    POWERACTION(int action) {
        this.m_action = action;
    }

    /**
     * This is the power command byte: POWEROFF is 0x01 and SUSPEND is 0x02.
     */
    public final byte toByte() {
        return (byte) m_action;
    }
}

/**
 * 提取读取卡数据的磁道信息
 */
public enum READCARDTRACK {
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

    READCARDTRACK(int track) {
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

/**
 * 卡类型
 */
public enum SWIPECARDTYPE {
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

public enum UPDATERESCODE {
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
    public static UPDATERESCODE fromString(String status) {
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

public enum UPDATESTATUS {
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
    public static UPDATESTATUS frombyte(byte id) {
        // An id of 1 gives BEGIN and 3 gives END, while 0, a negative value or anything above 3
        // throws ArrayIndexOutOfBoundsException.
        return UPDATESTATUS.values()[id - 1];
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

/**
 * 数据秘钥长度
 */
public enum WORKKEYTYPE {
    /**
     * 单倍长秘钥
     */
    SIGNALE(1),
    /**
     * 双倍长秘钥
     */
    DOUBLE(2),
    /**
     * 双倍长磁道秘钥
     */
    DOUBLEMAG(3);

    private int m_workKeyType;

    WORKKEYTYPE(int workKeyType) {
        m_workKeyType = workKeyType;
    }

    /**
     * This is the key type byte: 1 is single length, 2 is double length and 3 is the double-length
     * track key.
     */
    public final byte toByte() {
        return (byte) m_workKeyType;
    }
}

/**
 * 连接方式
 */
public enum CONNECTMODE {
    /**
     * 音频
     */
    AUDIO,
    /**
     * 蓝牙
     */
    BLUETOOTH
}

/**
 * 开始EMV流程的执行结果
 */
public enum STARTEMVRESULT {
    /**
     * 流程执行成功
     */
    SUCC(0x00),
    /**
     * 脱机接受
     */
    ACCEPT(0x01),
    /**
     * 请求联机
     */
    ONLINE(0x02),
    /**
     * 拒绝或失败
     */
    FAIL(0xFF);

    private int m_result;

    STARTEMVRESULT(int result) {
        m_result = result;
    }

    public final byte toByte() {
        return (byte) m_result;
    }

    /**
     * Any byte that is not SUCC, ACCEPT or ONLINE is FAIL.
     */
    public static STARTEMVRESULT fromByte(byte b) {
        for (STARTEMVRESULT r : values()) {
            if (r.toByte() == b) {
                return r;
            }
        }
        return FAIL;
    }
}

/**
 * 交易类型
 */
public enum TRANSTYPE {
    /**
     * 消费
     */
    FUNC_SALE(0x00);

    private int m_type;

    TRANSTYPE(int type) {
        m_type = type;
    }

    public final byte toByte() {
        return (byte) m_type;
    }
}
}
