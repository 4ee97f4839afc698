package com.renveZa.config;

/**
 * 录音开始的位置：UP 播放前，MIDDLE 播放任务写完音频后，DOWN 播放返回之后
 */
public enum PhonePrefer$RecordPositon {
    UP,
    MIDDLE,
    DOWN
}
