package com.renveZa.config;

/**
 * 音频通信库的全局开关
 */
public class Config {
    /**
     * 流程日志（O.d1）
     */
    public static boolean DEBUG_1 = false;
    /**
     * 数据日志（O.d2）
     */
    public static boolean DEBUG_2 = false;
    /**
     * 是否把录音采样保存为SD卡上的pcm文件
     */
    public static boolean isNeedWritePCMFile = false;
    /**
     * 是否把解析日志保存为SD卡上的文本文件
     */
    public static boolean isNeedWriteParseLogToFile = false;
    /**
     * 日志文件保存目录，由AudioDevice.setSdcardPath或TxtFileSaver查找并填入
     */
    public static String fileSaveDirPath = null;
    /**
     * 解析日志写文件时积累的内容
     */
    public static StringBuilder writeBin = null;
}
