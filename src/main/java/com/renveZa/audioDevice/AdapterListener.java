package com.renveZa.audioDevice;

/**
 * 自动适配手机音频参数的过程监听（AudioDevice.startAutoAdapte）
 */
public interface AdapterListener {
    /**
     * 适配开始
     */
    void onStartAdapte();

    /**
     * 适配结束，之后设备会重新打开
     *
     * @param success 是否找到了可用的参数
     */
    void onAdapteFinsh(boolean success);
}
