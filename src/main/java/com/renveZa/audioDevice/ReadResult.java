package com.renveZa.audioDevice;

/**
 * 一次收发的结果：flag为结果码（AudioDevice.OK或其错误码），data为收到的数据，失败时为null。
 */
public class ReadResult {
    public int flag;
    public byte[] data;

    public ReadResult(int flag, byte[] data) {
        this.flag = flag;
        this.data = data;
    }
}
