package com.renveZa.config;

/**
 * 参数表1（AudioDevice的初始参数取自此表）
 */
public class PhonePreferListGuSongGang extends PhonePreferList {
    public PhonePreferListGuSongGang() {
        PhonePrefer p;
        // 耳机口输出与多数机型反相
        p = add("GT-I9100", PhonePrefer.PhoneBrand.SAMSUNG);
        p.isNeedConverseOutputWave = true;
        p.setMinVoiceVolume(70);
        // 麦克风增益高，阈值放低会误捕获噪声
        p = add("MI 2", PhonePrefer.PhoneBrand.XIAOMI);
        p.minThresholdValueOfTopWave = 4000;
        p.maxThresholdValueOfBottomWave = -4000;
        // 录音启动慢：先录音，等录音真正开始再播放
        p = add("HUAWEI C8812", PhonePrefer.PhoneBrand.HUAWEI);
        p.doWaitUtilRecordBegan = true;
        p.recordBufferVolume = 4;
        // 输出幅度小、输入信号弱
        p = add("Lenovo A66t", PhonePrefer.PhoneBrand.LENOVO);
        p.setMinVoiceVolume(100);
        p.minThresholdValueOfTopWave = 1500;
        p.maxThresholdValueOfBottomWave = -1500;
    }
}
