package com.renveZa.config;

/**
 * 参数表2
 */
public class PhonePreferListLiGuanghuiOne extends PhonePreferList {
    public PhonePreferListLiGuanghuiOne() {
        PhonePrefer p;
        // 麦克风输入反相
        p = add("ZTE U970", PhonePrefer.PhoneBrand.ZTE);
        p.isNeedConverseAnalasisWave = true;
        // 录音开始后要稳定一段时间
        p = add("Coolpad W706", PhonePrefer.PhoneBrand.COOLPAD);
        p.advanceRecord = true;
        p.setMinVoiceVolume(90);
        // 开头的波形易失真，加长帧头
        p = add("LT22i", PhonePrefer.PhoneBrand.SONY);
        p.headOneNumber = 48;
        p.minThresholdValueOfTopWave = 2000;
        p.maxThresholdValueOfBottomWave = -2000;
    }
}
