package com.renveZa.audioDevice;

/**
 * 与读卡设备通信的通道：打开、关闭，以及发送一个数据包并读回应答。
 */
public interface Device {
    /**
     * 打开设备
     *
     * @return 0表示成功
     */
    int open();

    /**
     * 关闭设备，打断进行中的收发
     *
     * @return 0表示成功
     */
    int close();

    /**
     * 发送一个数据包并读取设备的应答
     *
     * @param data 要发送的数据包
     * @return 读取结果
     */
    ReadResult send(byte[] data);
}
