/*
 * Message 1 opens the shared AudioDevice on this handler's looper thread, then wakes the
 * adaptation thread waiting on the device's wait monitor.
 */
package com.renveZa.audioDevice;

import android.os.Handler;
import android.os.Message;

class AudioDevice$AdapterHandler extends Handler {

    final AudioDevice device;

    AudioDevice$AdapterHandler(AudioDevice device) {
        this.device = device;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 1: { // 单次成功率测试开始：打开设备后唤醒等待的适配线程
                AudioDevice.audioDevice.open();
                // The adaptation thread holds this monitor while posting and then waits, so this
                // notify cannot come before its wait.
                synchronized (device.wait) {
                    try {
                        device.wait.notify();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            break;
        }
    }
}
