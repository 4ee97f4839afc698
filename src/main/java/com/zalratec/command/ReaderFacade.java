/*
 * Routes reader commands to one of two back ends chosen at construction: mode 1 uses the shared
 * BluetoothReader, and any other mode uses the shared CardCommander. Each public method checks
 * mode and forwards the call to the matching back end. Only the back end for the chosen mode is
 * created, so the other field stays null.
 */
package com.zalratec.command;

import android.content.Context;

public class ReaderFacade {
    private static final String TAG = ReaderFacade.class.getSimpleName();
    private Listener settings;
    private BluetoothReader bluetooth;
    private CardCommander serial;
    /**
     * 1 selects Bluetooth; every other value selects CardCommander.
     */
    private int mode = 1;

    public ReaderFacade(Context context, Listener settings, int mode) {
        this.mode = mode;
        this.settings = settings;

        if (mode == 1)
            bluetooth = BluetoothReader.getInstance(context, settings);
        else
            serial = CardCommander.getInstance(context, settings);
    }

    /**
     * 打开设备
     */
    public final int openDevice(String mac) {
        // Only the Bluetooth path has a connect step; the other mode always returns -1.
        if (mode == 1)
            return bluetooth.openDevice(mac);
        else
            return -1;
    }

    /**
     * 从设备读取信息
     */
    public final CommandResult readData() {
        if (mode == 1)
            return bluetooth.readData();
        else
            return serial.readCardInfo();
    }

    /**
     * 发送指令
     */
    public final CommandResult sendCommand(int commType, int timeout, int cardType, byte track,
                                           byte[] dataToSign) {
        // The parameter named track is passed on as BluetoothReader's filenumber argument.
        if (mode == 1)
            return bluetooth.sendCommand(commType, timeout, cardType, track, dataToSign);
        else
            return serial.executeCommand(commType, timeout, cardType, track, dataToSign);
    }

    /**
     * 通讯密钥认证
     */
    public final CommandResult authenticate(byte[] encryptedData, byte[] challenge,
                                            byte[] terminalRandom) {
        // The Bluetooth path sends the three values as a key exchange command, while the other
        // mode passes them to CardCommander.sendCommand.
        if (mode == 1)
            return bluetooth.authenticate(encryptedData, challenge, terminalRandom);
        else
            return serial.sendCommand(encryptedData, challenge,terminalRandom);
    }

    /**
     * 设置密钥
     */
    public final void setPayload(byte[] payload) {
        // The Bluetooth path ignores the payload; only CardCommander stores it, as its sessionKey.
        if (mode == 1)
            ;
        else
            serial.sessionKey = payload;
    }

    /**
     * 取消指令
     */
    public final CommandResult cancel() {
        // Both paths return the device's reply to the cancel request as a CommandResult.
        if (mode == 1)
            return bluetooth.cancel();
        else
            return serial.cancelLastCommand();
    }

    /**
     * 获得签名
     */
    public final CommandResult getMAC(byte[] dataToSign) {
        if (mode == 1)
            return bluetooth.getMAC(dataToSign);
        else
            return serial.getMac(dataToSign);
    }

}
