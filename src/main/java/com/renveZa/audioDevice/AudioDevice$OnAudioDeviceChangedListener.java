/*
 * Callback that setParams invokes with the new PhonePrefer before storing it.
 */
package com.renveZa.audioDevice;

import com.renveZa.config.PhonePrefer;

public interface AudioDevice$OnAudioDeviceChangedListener {
    /**
     * 参数配置改变时回调
     * @param params 新的参数配置
     */
    public void onParamsChanged(PhonePrefer params);
}
