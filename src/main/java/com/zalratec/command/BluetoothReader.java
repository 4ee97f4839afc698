/*
 * Drives a card reader over a Bluetooth serial channel. The constructor turns on the adapter,
 * opens the SerialChannel, registers a DeviceScanReceiver for discovery broadcasts and starts a
 * scan; openDevice later stops the scan and connects to one address. Each public command builds a
 * frame with CommandBuilder, sends it through writeFrame or exchangeFrame, and reads the reply
 * through receiveFrame. The length-prefixed reply bytes then go to CardProtocol, which parses them
 * into a CommandResult. The frame helpers are synchronized on the instance, so only one send or
 * receive runs at a time, and handleTimeout turns a missing reply into a no-response result.
 */
package com.zalratec.command;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.a.a.b.ScanListener;
import com.a.a.b.SerialChannel;
import com.lorrerex.audio.decode.ByteUtil;
import com.lormeza.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class BluetoothReader {
    /**
     * Single shared reader, created on the first getInstance call and reused after that.
     */
    private static BluetoothReader instance;
    private Context context;
    Listener config;
    private SerialChannel channel;
    Logger log;
    /**
     * for 扫描蓝牙设备
     */
    private BluetoothAdapter adapter;
    /**
     * Addresses already seen during discovery. DeviceScanReceiver fills this list so that each
     * address is reported once.
     */
    List scannedAddresses;
    /**
     * Receives found devices. It is set only when the constructing Context itself implements
     * ScanListener; otherwise it stays null and discoveries are only logged.
     */
    ScanListener listener;

    private CommandBuilder builder;
    CardProtocol protocol;

    /**
     * Private, so instances come only from getInstance.
     */
    private BluetoothReader(Context context, Listener config) {
        this.log = Logger.getLogger(BluetoothReader.class);
        this.scannedAddresses = new ArrayList();
        this.builder = new CommandBuilder();

        // scanning
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled()) {
            adapter.enable();
        }

        // 打开蓝牙通道
        this.context = context.getApplicationContext();
        this.config = config;

        // ChannelCallback is handed this reader, so channel events can reach it.
        channel = SerialChannel.getInstance(this.context, new ChannelCallback(this));

        // 注册scan接收器
        IntentFilter scanFilter = new IntentFilter(
                BluetoothDevice.ACTION_FOUND);
        scanFilter
                .addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        scanFilter
                .addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        scanFilter
                .addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // scanReceiver is declared further down, but instance field initializers run before the
        // constructor body, so it is already non-null here. Registration uses the application
        // context, so the receiver is not tied to the calling screen.
        this.context.registerReceiver(this.scanReceiver, scanFilter);
        scanFilter = new IntentFilter(
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.context.registerReceiver(this.scanReceiver, scanFilter);

        // A screen that lists devices gets the ones the scan finds.
        if (context instanceof ScanListener) {
            // The original context is tested, not the application context stored above, because
            // only the caller's own object can implement ScanListener.
            listener = (ScanListener) context;
        }
        // Discovery starts right away; openDevice cancels it before connecting.
        adapter.startDiscovery();

        protocol = new CardProtocol();
    }

    /**
     * Ack outcomes, used only inside sendCommand to choose the result code.
     */
    static int STATUS_ERROR = 2;
    private static int STATUS_OK = 1;
    private static int STATUS_CANCEL = 3;
    private static int STATUS_TIMEOUT = 4;

    /**
     * Only the first call's context and config are used; later arguments are ignored and the
     * existing reader is returned.
     */
    public static BluetoothReader getInstance(Context context, Listener config) {
        if (instance == null) {
            instance = new BluetoothReader(context, config);
        }

        return instance;
    }

    /**
     * Default wait in milliseconds for the sendCommand ack and for the replies to getMAC,
     * authenticate and cancel. The card result in sendCommand uses its own 33000 ms wait.
     */
    private static int timeout = 5000;

    /**
     * Result codes for sendCommand. They hold the same values as CardProtocol's
     * RESULT_NO_RESPONSE, RESULT_FAIL, RESULT_USER_EXIT and RESULT_TIMEOUT.
     */
    private static byte CODE_NO_RESPONSE = 1;
    private static byte CODE_FAILED = -1;
    private static byte CODE_USER_EXIT = 10;
    private static byte CODE_TIMEOUT = -9;

    /**
     * 处理超时，如果超时则返回相应的处理
     *
     * @param result
     */
    private void handleTimeout(CommandResult result) {
        // 返回错误码
        result.resultCode = protocol.RESULT_NO_RESPONSE;
        // 返回错误信息
        log.debug("返回结果" + ByteUtil.byteToHex(result.resultCode));
        log.info("命令处理超时");
    }

    /**
     * 接收数据，失败时返回null
     *
     * @param timeout
     *            最长等待时间
     */
    private synchronized byte[] receiveFrame(long timeout) {
        log.debug("Bluetooth comm_sendcmd");
        byte[] substring = null;
        byte[] bs = null;

        // A null reply is passed back as null. Callers then check wasCancelled or treat it as a
        // timeout.
        substring = channel.receive((int) timeout);

        // 在收到的数据前加上两字节长度
        if (substring != null) {
            bs = new byte[substring.length + 2];
            // Adds a two-byte big-endian length prefix, matching the layout CardProtocol expects,
            // where bytes 0-1 hold the length. For example, a 300-byte reply gets 0x01 and 0x2C,
            // since 300 = 1*256 + 44. Only lengths up to 65535 fit in the two bytes.
            bs[0] = (byte) (substring.length / 256);
            bs[1] = (byte) (substring.length % 256);
            System.arraycopy(substring, 0, bs, 2, substring.length);
        }

        return bs;
    }

    /**
     * 发送数据，不等待应答
     *
     * @param bstr
     */
    private synchronized void writeFrame(byte[] bstr) {
        log.debug("Bluetooth comm_sendcmd");

        channel
                .send(bstr);

        return;
    }

    /**
     * Sends a frame and waits for the reply in one channel call. It returns the reply with the
     * same two-byte length prefix as receiveFrame, or null when no reply arrives.
     */
    private synchronized byte[] exchangeFrame(byte[] data) {

        byte[] result = null;
        byte[] substring = null;

        try {
            // Short pause before each exchange. An interrupt only cuts the pause short; the
            // exchange still goes ahead.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


        log.debug("------itron send:" + ByteUtil.toHexString(data, data.length));

        log.debug("Bluetooth exchangeData");

        result = channel.sendAndReceive(data);

        // 在收到的数据前加上两字节长度
        if (result != null) {
            substring = new byte[result.length + 2];
            substring[0] = (byte) (result.length / 256);
            substring[1] = (byte) (result.length % 256);
            System.arraycopy(result, 0, substring, 2, result.length);
        }

        return substring;
    }

    /**
     * 打开蓝牙设备
     *
     * @param s 设备信息，有用的是设备地址
     * @return 函数成功，返回为0；函数失败，返回为负数。
     */
    public final int openDevice(String s) {

        log.debug("Bluetooth openDevice" + s);

        // The enable request returns before the radio is on, so the 200 ms sleep gives it time
        // before connecting.
        if (!adapter.isEnabled()) {
            adapter.enable();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Stops the discovery started by the constructor before connecting.
        if (adapter != null && adapter.isDiscovering()) {
            adapter.cancelDiscovery();// scanning
        }

        // Maps the channel's boolean connect result to 0 on success or -1 on failure.
        return (!channel.connect(s)) ? -1 : 0;
    }

    /**
     * 读取设备信息（PSAM卡号、终端ID、版本信息）
     *
     * @return CommandResult
     */
    public final CommandResult readData() {

        CommandResult commandresult = new CommandResult();
        byte[] sendcommand = builder.readInfoCommand;

        // Uses the combined send-and-receive path. The other commands send and then receive in
        // separate steps.
        byte[] retdata = exchangeFrame(sendcommand);

        if (null != retdata) {
            log.debug("read data " + ByteUtil.toHexString(retdata, retdata.length));
            // Device fields are parsed only when the frame carried a data section; otherwise the
            // header result is returned as is.
            commandresult = protocol.parseResponse(retdata);
            log.debug("返回结果：" + commandresult.resultCode);
            if (null != commandresult.data) {
                commandresult = protocol.parseDeviceInfo(commandresult);
            }
        } else {
            handleTimeout(commandresult);
        }

        return commandresult;
    }

    /**
     * 发送命令函数
     *
     * @param commType     命令编号
     * @param timeout      交易超时时间
     * @param cardType     读卡类型
     * @param filenumber   文件编号
     * @param dataToBeSent 待发送的数据
     * @return 解析后的结果
     */
    public final CommandResult sendCommand(int commType, int timeout, int cardType, byte filenumber,
                                           byte[] dataToBeSent) {

        // A card read takes two replies: first an acknowledgement, then the card result.
        byte[] encoded = builder.buildReadCardCommand(commType, timeout, cardType, filenumber, dataToBeSent, 30);

        CommandResult result = new CommandResult();

        // 首先发送命令数据
        AckResult ack = new AckResult();

        // writeFrame does not wait. The ack is read next under the fixed default timeout, not the
        // caller's timeout argument.
        writeFrame(encoded);

        byte[] data;
        ack = new AckResult();

        // 应答等待固定使用默认超时
        data = receiveFrame(BluetoothReader.timeout);
        ack.data = data;

        // 如果received是null，则表示没有应答或已撤销，如果是其他表示ACK信息
        // 判断收到的数据中包含的数据的正确性
        if (ack.data == null) {
            log.info("recv ack null");
            // A null ack means either a cancel or nothing received in time; wasCancelled tells the
            // two apart.
            ack.status = channel.wasCancelled() ? STATUS_CANCEL : STATUS_TIMEOUT;
        } else {
            byte status = protocol.getStatus(ack.data);
            // Byte 5 of the prefixed frame is the result byte. 0x80 marks an accepted command; any
            // other value marks a rejected one.
            if (status == ((byte) 0x80)) {

                log.info("recv ack ok");
                ack.status = STATUS_OK;
            } else {
                log.info("recv ack false");
                ack.status = STATUS_ERROR;
            }
        }
        // Example: no ack within 5000 ms and no cancel gives STATUS_TIMEOUT and result code 1. A
        // rejected ack is parsed instead, so the device's own result byte is returned.
        if (ack.status == STATUS_TIMEOUT) {
            result.resultCode = CODE_NO_RESPONSE;
            log.info("没有收到应答信息");
        } else if (ack.status == STATUS_CANCEL) {
            result.resultCode = CODE_USER_EXIT;
            log.info("用户退出");
        } else if (ack.status == STATUS_ERROR) {
            if (ack.data == null) {
                result.resultCode = CODE_FAILED;
                log.info("应答信息校验和错误");
            } else {
                result = protocol.parseResponse(ack.data);
                log.debug("应答信息错误，应答结果为" + ByteUtil.byteToHex(result.resultCode));
            }
        } else {
            // 等待交易结果
            data = receiveFrame(33000L);
            if (data != null) {
                result = protocol.parseResponse(data);
                // Track data is parsed only when the result code is 0 and a data section is
                // present.
                if (null != result.data && result.resultCode == 0) {
                    result = protocol.parseTrackData(result.data, result);
                }
            } else if (channel.wasCancelled()) {
                result.resultCode = CODE_USER_EXIT;
                log.info("用户退出");
            } else {
                handleTimeout(result);
            }
        }

        return result;
    }

    /**
     * 取MAC
     *
     * @param dataToSign 待签名数据
     * @return CommandResult
     */
    public final CommandResult getMAC(byte[] dataToSign) {
        log.debug("getMAC()");

        byte[] encoded = builder.buildMacCommand(dataToSign);

        writeFrame(encoded);

        CommandResult result = new CommandResult();
        // One frame out and one reply in, within the default 5000 ms.
        byte[] data = receiveFrame(timeout);
        if (data != null) {
            result = protocol.parseResponse(data);
            log.debug("返回结果：" + result.resultCode);
            // The MAC is copied from the data section only when the result code is 0.
            if (result.data != null && result.resultCode == 0) {
                result = protocol.attachMac(result);
            }
        } else {
            handleTimeout(result);
        }

        return result;
    }

    /**
     * 传递通讯密钥
     *
     * @param encryptedData    加密后的数据
     * @param challenge        通讯密钥
     * @param terminalRandom   终端随机数
     * @return CommandResult
     */
    public final CommandResult authenticate(byte[] encryptedData, byte[] challenge,
                                            byte[] terminalRandom) {

        byte[] encoded = builder
                .buildExchangeCommand(encryptedData, challenge, terminalRandom);

        writeFrame(encoded);


        CommandResult result = new CommandResult();

        // Only the reply header is parsed; the data section gets no further processing.
        byte[] data = receiveFrame(timeout);

        if (data != null) {
            result = protocol.parseResponse(data);
            log.debug("返回结果：" + result.resultCode);
        } else {
            handleTimeout(result);
        }

        return result;

    }

    /**
     * 撤销命令函数
     *
     * @return CommandResult
     */
    public final CommandResult cancel() {

        // cancelWait runs before the cancel frame is written. writeFrame needs the instance lock,
        // and a receiveFrame waiting on another thread holds that lock until its wait ends. Any
        // exception from cancelWait is swallowed, so the cancel frame is still sent.
        try {

            log.info("撤销上次命令");
            // 触发刷卡进程的撤销
            channel
                    .cancelWait();
        } catch (Exception exception) {

        }
        // 命令撤销
        byte[] encoded = CommandBuilder.cancelCommand;
        writeFrame(encoded);

        CommandResult result = new CommandResult();

        // The device's reply to the cancel frame is parsed like any other header.
        byte[] data = receiveFrame(timeout);

        if (data != null) {
            result = protocol.parseResponse(data);
        } else {
            handleTimeout(result);
        }

        return result;

    }

    /**
     * 扫描设备的回调
     */
    private final BroadcastReceiver scanReceiver = new DeviceScanReceiver(this);


}
