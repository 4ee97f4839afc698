package com.renveZa.config;

import java.io.Serializable;

/**
 * 一款手机与读卡器音频通信的参数。收发的波形：一位由若干个正负交替的半波组成，“1”是两个短半波，
 * “0”是一个长半波；帧以headOneNumber个“1”开头、tailOneNumber个“1”结尾，前面有outputNumberOfZero
 * 个静音采样。长度单位是44.1kHz下的采样点数，幅值是16位采样值。
 * AudioDevice.notifyParamsChanged读取前20项：前4项给录音流程，其余交给解析库。
 */
public class PhonePrefer implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 手机品牌，只用于列出已支持的机型
     */
    public static enum PhoneBrand {
        SAMSUNG, HUAWEI, ZTE, LENOVO, XIAOMI, MOTOROLA, HTC, SONY, COOLPAD, LG, OPPO, OTHER
    }

    /**
     * 缺省的录音开始位置
     */
    public static final PhonePrefer$RecordPositon defaultRecordPosition = PhonePrefer$RecordPositon.UP;

    // ---- 录音流程
    /** 录音开始的位置 */
    public PhonePrefer$RecordPositon recordPosition = defaultRecordPosition;
    /** 录音位置为UP时，是否等录音真正开始（第4次读到数据）后再播放 */
    public boolean doWaitUtilRecordBegan = false;
    /** 录音缓冲区是最小缓冲区的几倍 */
    public int recordBufferVolume = 2;
    /** 录音位置为UP时，是否在播放前多等1秒 */
    public boolean advanceRecord = false;

    // ---- 解析库参数
    /** 参数名称（机型） */
    public String phoneName = "default";
    /** 解析录音前是否把波形上下翻转 */
    public boolean isNeedConverseAnalasisWave = false;
    /** 输出前是否把波形上下翻转 */
    public boolean isNeedConverseOutputWave = false;
    /** 帧头“1”的个数 */
    public int headOneNumber = 32;
    /** 帧尾“1”的个数 */
    public int tailOneNumber = 8;
    /** 解析算法：1为按半波长度判位 */
    public int analysisAlgorithmId = 1;
    /** “1”的半波最少采样点数 */
    public int minSampleNumOfWavOne = 5;
    /** “0”的半波最少采样点数 */
    public int minSampleNumOfWavZero = 12;
    /** 正半波的判定阈值，也是捕获数据头的幅值 */
    public int minThresholdValueOfTopWave = 3000;
    /** 负半波的判定阈值 */
    public int maxThresholdValueOfBottomWave = -3000;
    /** 读卡器需要的最低媒体音量，最大音量的百分比 */
    private int minVoiceVolume = 80;
    /** 只收到“1”的一个短半波就遇到长半波时记的位值，-1表示丢弃 */
    public int valueIfOnlyHalfWave = 1;
    /** 输出波形前的静音采样点数 */
    public int outputNumberOfZero = 882;
    /** 为true时按过零点分半波，否则按越过正负阈值的拐点分半波 */
    public boolean isNotNeedCalcInflectionPoint = false;
    /** “1”的半波最多采样点数 */
    public int maxSampleNumOfWavOne = 11;
    /** “0”的半波最多采样点数 */
    public int maxSampleNumOfWavZero = 22;

    // ---- 其他
    /** 品牌 */
    public PhoneBrand phoneBrand = PhoneBrand.OTHER;
    /** 打开设备后发给读卡器芯片的设置（十六进制），null表示读卡器用自己的缺省设置 */
    private String commandToMCU = null;

    public int getMinVoiceVolume() {
        return minVoiceVolume;
    }

    public void setMinVoiceVolume(int minVoiceVolume) {
        this.minVoiceVolume = minVoiceVolume;
    }

    public String getCommandToMCU() {
        return commandToMCU;
    }

    public void setCommandToMCU(String commandToMCU) {
        this.commandToMCU = commandToMCU;
    }

    /**
     * 缺省参数（未列入参数表的机型用），每次返回新对象
     */
    public static PhonePrefer getInstanceOfdefaultParams() {
        return new PhonePrefer();
    }

    public static String getBrandNameString(PhoneBrand brand) {
        if (brand == null) {
            return "其他";
        }
        switch (brand) {
            case SAMSUNG:
                return "三星";
            case HUAWEI:
                return "华为";
            case ZTE:
                return "中兴";
            case LENOVO:
                return "联想";
            case XIAOMI:
                return "小米";
            case MOTOROLA:
                return "摩托罗拉";
            case HTC:
                return "HTC";
            case SONY:
                return "索尼";
            case COOLPAD:
                return "酷派";
            case LG:
                return "LG";
            case OPPO:
                return "OPPO";
            default:
                return "其他";
        }
    }
}
