package com.renveZa.config;

/**
 * 参数表3（AudioTransport按此表取最低音量）
 */
public class PhonePreferListLiGuanghuiTwo extends PhonePreferList {
    public PhonePreferListLiGuanghuiTwo() {
        PhonePrefer p;
        // 输出幅度小且反相
        p = add("motorola ME865", PhonePrefer.PhoneBrand.MOTOROLA);
        p.setMinVoiceVolume(100);
        p.isNeedConverseOutputWave = true;
        // 播放写入返回前录音来不及开始
        p = add("HTC T328w", PhonePrefer.PhoneBrand.HTC);
        p.recordPosition = PhonePrefer$RecordPositon.MIDDLE;
        // 录音缓冲小，易丢数据
        p = add("LG-P970", PhonePrefer.PhoneBrand.LG);
        p.recordBufferVolume = 4;
        p.minThresholdValueOfTopWave = 2500;
        p.maxThresholdValueOfBottomWave = -2500;
        p = add("OPPO R817", PhonePrefer.PhoneBrand.OPPO);
        p.setMinVoiceVolume(90);
    }
}
