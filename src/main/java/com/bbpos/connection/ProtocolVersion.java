/*
 * Runs the link to a card reader over classic Bluetooth or BLE. startBluetooth2 searches, connect
 * hands off to ConnectTask, and connectSocket takes the streams of the opened socket;
 * startBluetooth4 and connectBle wrap a GATT link in a piped stream. Each path starts the read and
 * send threads and writes an opening frame, and the reader's answer sets state 6. sendCommand
 * frames commands and writeBytes routes them by mode; handleIncoming checks and acknowledges
 * frames, and parseResponse unescapes them for WisePadController. disconnect stops threads and
 * closes streams, ending in state 0.
 */
package com.bbpos.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.bbpos.controller.Bluetooth4Callback;
import com.bbpos.controller.PipeBuffer;
import com.bbpos.controller.PipeStream;
import com.bbpos.card.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class ProtocolVersion {

    static final Object legacyLock = new Object();
    /**
     * ConnectTask waits on this monitor after starting pairing; DiscoveryReceiver notifies it when
     * bonding ends.
     */
    static final Object bondLock = new Object();
    /**
     * Guards the check-and-set of state 3 in DiscoveryReceiver, so only one found device starts a
     * connection.
     */
    static final Object discoveryLock = new Object();

    /**
     * The standard Serial Port Profile UUID, used for classic RFCOMM sockets.
     */
    static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final UUID serviceUuid = UUID.fromString("0000FFA0-0000-1000-8000-00805F9B34FB");
    private static final UUID writeUuid = UUID.fromString("0000FFA1-0000-1000-8000-00805F9B34FB");
    /**
     * connectBle compares the characteristic's UUID with this one to set notifyEnabled.
     */
    private static final UUID notifyUuid = UUID.fromString("0000FFA2-0000-1000-8000-00805F9B34FB");

    static {
        UUID.fromString("0000FFA3-0000-1000-8000-00805F9B34FB");
    }

    private static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    /**
     * These state values are used: 1 searching to connect the first match, 2 collecting found
     * devices, 3 connecting, 4 connect thread started, 5 socket streams open, 6 reader answered, 7
     * disconnecting, 0 idle.
     */
    synchronized void setState(int newState) {
        state = newState;
    }
    WisePadController listener;
    private Context context;
    // BT LE
    protected BluetoothGatt gatt;
    /**
     * The GATT characteristic that connectBle writes the opening frame to; startBluetooth4 takes
     * it from the callback.
     */
    protected BluetoothGattCharacteristic characteristic;
    protected boolean notifyEnabled = true;
    // BT v2
    protected static BluetoothSocket socket;
    /**
     * Set true before the read and send threads start, and false when they are stopped.
     */
    protected boolean threadsRunning = false;
    // General
    protected static final byte[] magicBytes = {0x73, 0x16, 0x0B, (byte) 0xC3};

    // These are used to create RAW commands
    int sequenceNumber;
    /**
     * Sequence number of the last data frame passed to parseResponse; a frame that repeats it is
     * acknowledged again but not parsed.
     */
    int lastSeq;
    /**
     * When true, sendCommand wraps commands in a numbered frame and handleIncoming checks a
     * trailing checksum. It is cleared when a frame starting with byte 102 arrives.
     */
    boolean secureMode;

    AcceptThread socketThread;

    ConnectThread connectThread;
    BluetoothAdapter bluetoothAdapter;
    private TimeoutThread searchThread;

    // Protocol layer state
    int state;
    /**
     * Name substrings, matched ignoring case; when this is null, DiscoveryReceiver acts on no
     * found device.
     */
    String[] deviceNameFilters;
    /**
     * Devices reported during a list search (state 2), one per address.
     */
    List discoveredDevices;

    /**
     * The device being connected; it moves to connectedDevice and is cleared once the reader
     * answers.
     */
    BluetoothDevice pendingDevice = null;
    /**
     * Cleared when the controller closes the link.
     */
    boolean active = false;
    /**
     * When true, a BLE write sends the whole buffer at once instead of 18-byte chunks.
     */
    boolean singleWrite = false;

    /**
     * The packet awaiting its response. While it is set, enqueueCommand refuses other packets and
     * ResendTask resends it.
     */
    Command pendingCommand;
    /**
     * How many times pendingCommand has been resent; it restarts at 0 when a command is queued
     * with none pending.
     */
    int retryCount;

    /**
     * Commands waiting to be sent, guarded by the list's own monitor.
     */
    ArrayList commandQueue = new ArrayList();
    /**
     * Notified when a command is queued, when some frames are handled and when the link stops,
     * waking any thread that waits on it.
     */
    Object queueLock = new Object();
    protected static BluetoothDevice connectedDevice = null;

    /**
     * Created by connectBle; writeBytes notifies it after adding a frame to the BLE writer's
     * queue.
     */
    protected static Object writeLock;
    private ResponseTimeoutThread commandTimer;
    private CommandSendThread monitorThread = new CommandSendThread(this, (byte) 0);
    private BleWriteThread writerThread;
    private ReadThread receiveThread = new ReadThread(this, (byte) 0);
    BroadcastReceiver discoveryReceiver;
    InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Set by every send, and cleared by an acknowledgement that carries the current sequence
     * number.
     */
    boolean waitingAck = false;
    /**
     * True from the opening frame until the reader's first answer; KeepAliveTask resends only
     * while it holds.
     */
    boolean pollingEnabled = false;
    /**
     * The buffer behind bridgeStream; startBluetooth4 hands it to the callback's handler.
     */
    private PipeBuffer outputBuffer;
    private PipeStream bridgeStream;

    // Protocol Constructor
    protected ProtocolVersion(Context context, WisePadController listener) {
        this.listener = listener;
        this.context = context;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Handles a frame delivered by the read thread. In secure mode the frame ends with a
     * checksum and its fourth byte tells the frame type.
     */
    static void handleIncoming(ProtocolVersion protocol, byte[] frame) {
        try {
            // The last byte must equal computeChecksum over all the bytes before it; on a mismatch
            // the frame is dropped without reply. An empty frame gives a negative array size, and
            // that exception is swallowed below.
            if (protocol.secureMode) {
                byte[] body = new byte[frame.length - 1];
                System.arraycopy(frame, 0, body, 0, body.length);
                if (computeChecksum(body) != frame[body.length]) {
                    return;
                }
            }
            if (!protocol.secureMode) {
                // Outside secure mode the frame is already a response; notifying queueLock lets a
                // waiting thread go on.
                parseResponse(frame);
                synchronized (protocol.queueLock) {
                    protocol.queueLock.notify();
                }
            } else if (frame[0] == 102) {
                protocol.clearPendingCommand();
                protocol.pollingEnabled = false;
                WisePadController.isDebugEnabled();
                protocol.setState(6);
                connectedDevice = protocol.pendingDevice;
                protocol.pendingDevice = null;
                protocol.secureMode = false;
                byte[] payload = new byte[3];
                // A three-byte payload: the key type first, a middle byte of 0 and -6 last.
                payload[0] = WisePadController.keyType;
                payload[2] = -6;
                protocol.sendCommand(new Packet((byte) 80, payload));
            } else if (frame[0] == 119) {
                // disconnect joins the read thread that delivers this frame, so it runs on a new
                // thread; otherwise the read thread would wait on itself.
                DisconnectTask disconnectTask = new DisconnectTask(protocol);
                new Thread(disconnectTask).start();
            } else if (frame[3] == 2 && protocol.pollingEnabled) {
                // The reader answers every opening frame, KeepAliveTask's resend too; only the
                // first answer completes the connection.
                protocol.clearPendingCommand();
                protocol.pollingEnabled = false;
                if (WisePadController.getModeValue() == BluetoothVersion.BLUETOOTH_2) {
                    WisePadController.notifyDevice(protocol.pendingDevice);
                } else if (WisePadController.getModeValue() == BluetoothVersion.BLUETOOTH_4) {
                    WisePadController.notifyEmptyH();
                }
                WisePadController.isDebugEnabled();
                protocol.setState(6);
                connectedDevice = protocol.pendingDevice;
                protocol.pendingDevice = null;
            } else if (frame[3] == 65) {
                // Acknowledgement of the last sent frame
                if (((frame[4] & 0xff) << 8 | frame[5] & 0xff) == protocol.sequenceNumber) {
                    // Bytes 4 and 5 hold the acknowledged sequence, big-endian. On a match the
                    // counter advances modulo 65536, so 65535 wraps to 0; an acknowledgement that
                    // does not match changes nothing.
                    protocol.waitingAck = false;
                    protocol.sequenceNumber = (protocol.sequenceNumber + 1) % 65536;
                    // An acknowledgement that arrives while the opening frame is still unanswered
                    // completes the connection, just as the type 2 reply does.
                    if (protocol.pollingEnabled) {
                        protocol.pollingEnabled = false;
                        if (WisePadController.getModeValue() == BluetoothVersion.BLUETOOTH_2) {
                            WisePadController.notifyDevice(protocol.pendingDevice);
                        } else if (WisePadController.getModeValue() == BluetoothVersion.BLUETOOTH_4) {
                            WisePadController.notifyEmptyH();
                        }
                        WisePadController.isDebugEnabled();
                        protocol.setState(6);
                        connectedDevice = protocol.pendingDevice;
                        protocol.pendingDevice = null;
                    }
                    synchronized (protocol.queueLock) {
                        protocol.queueLock.notify();
                    }
                }
            } else if (frame[3] == 66) {
                // Data frame: acknowledge it and parse it unless it repeats the last sequence
                int length = frame[15] & 0xff;
                int seq = (frame[4] & 0xff) << 8 | frame[5] & 0xff;
                byte[] payload = new byte[length];
                System.arraycopy(frame, 16, payload, 0, length);
                if (computeLengthChecksum(payload) == frame[length + 16]) {
                    // The reply echoes the received sequence bytes and is sent before the repeat
                    // test, so a resent frame is acknowledged again.
                    ByteArrayOutputStream ack = new ByteArrayOutputStream();
                    ack.write(0x55);
                    ack.write(0x06);
                    ack.write(0x00);
                    ack.write(0x02);
                    ack.write(frame[4]);
                    ack.write(frame[5]);
                    ack.write(0x00);
                    ack.write(0x42);
                    ack.write(computeChecksum(ack.toByteArray()));
                    protocol.writeBytes(ack.toByteArray());
                    // lastSeq starts at -1, so the first frame, numbered 0, is parsed; a later
                    // frame with the same number is only acknowledged.
                    if (protocol.lastSeq != seq) {
                        protocol.lastSeq = seq;
                        parseResponse(payload);
                    }
                }
            }
        } catch (Exception ex) {
            //donothing
        }
    }

    /**
     * Frame checksum: 0x55 minus the low byte of the byte sum.
     */
    private static byte computeChecksum(byte[] data) {
        // The bytes are summed as signed values, but the mask keeps the same low byte an unsigned
        // sum would give. Example: {0x55, 0x06} sums to 91, and 85 - 91 = -6 gives 0xFA.
        int sum = 0;
        for (int i = 0; i < data.length; i++) {
            sum += data[i];
        }
        return (byte) (85 - (sum & 0xff));
    }

    void sendCommand(Command msg) {
        if (msg != null) {
            byte[] cmd = msg.getBytes();

            // Only a Packet becomes pendingCommand and gets a fresh response timer; other commands
            // are not tracked for resend.
            if (msg instanceof Packet) {
                pendingCommand = (Packet) msg;
                stopCommandTimer();
                commandTimer = new ResponseTimeoutThread(this);
                commandTimer.start();
            }

            // Cleared only by an acknowledgement in handleIncoming that matches sequenceNumber.
            waitingAck = true;

            ByteArrayOutputStream rawCmd = new ByteArrayOutputStream();
            // A secure frame has fifteen header bytes: the sequence number sits big-endian in
            // bytes 4 and 5 and the payload length in byte 14. The payload, its length checksum
            // and a frame checksum over everything before it follow. A 3-byte payload gives a
            // 20-byte frame with 17 in byte 1 and 11 in byte 10. The length bytes keep only their
            // low eight bits.
            if (secureMode) {
                rawCmd.write(0x55);
                rawCmd.write((byte) (cmd.length + 14));
                rawCmd.write(0x00);
                rawCmd.write(0x43);
                rawCmd.write((byte) (sequenceNumber >> 8));
                rawCmd.write((byte) sequenceNumber);
                rawCmd.write(0x00);
                rawCmd.write(0x01);
                rawCmd.write(0x95);
                rawCmd.write(0x19);
                rawCmd.write((byte) (cmd.length + 8));
                rawCmd.write(0x1B);
                rawCmd.write(0x12);
                rawCmd.write(0x82);
                rawCmd.write((byte) cmd.length);
                rawCmd.write(cmd, 0, cmd.length);
                rawCmd.write(computeLengthChecksum(cmd));
                rawCmd.write(computeChecksum(rawCmd.toByteArray()));
                writeBytes(rawCmd.toByteArray());
            } else {
                // Plain mode sends the command bytes as they are.
                writeBytes(cmd);
            }
        }
    }

    /**
     * Payload checksum: 117 minus the low byte of the byte sum plus twice the length.
     */
    static byte computeLengthChecksum(byte[] cmd) {
        // Example: {0x01, 0x02} gives cs = 3, sum = 2 + 2 + 3 = 7, and 117 - 7 = 110 (0x6E).
        int cs = 0;
        for (int i = 0; i < cmd.length; i++) {
            cs += cmd[i];
        }
        int sum = cmd.length + cmd.length + cs;
        return (byte) (117 - (sum & 0x000000FF));
    }

    /**
     * Write all the bytes
     */

    final synchronized void writeBytes(byte[] cmd) {
        try {
            // Synchronized, so frames written from different threads, such as the read thread's
            // acknowledgements and KeepAliveTask's resend, do not interleave.
            if (WisePadController.getModeValue() == BluetoothVersion.BLUETOOTH_2) {
                // Sent through a stream
                outputStream.write(cmd, 0, cmd.length);
                outputStream.flush();
            } else if (WisePadController.getModeValue() == BluetoothVersion.BLUETOOTH_4) {
                // A BLE write needs connectBle to have created writerThread and writeLock. The
                // frame is queued and the writer thread is woken to send it.
                writerThread.pendingWrites.add(cmd);
                synchronized (writeLock) {
                    writeLock.notify();
                }
            }
        } catch (IOException ex) {
            // disconnect joins receiveThread, so a failed write on that thread hands disconnect to
            // a new thread instead of joining itself.
            if (Thread.currentThread() == receiveThread) {
                new Thread(new DisconnectTask(this)).start();
            } else {
                disconnect();
            }
        }
    }

    /**
     * Handles all incoming packets. Converts the raw bytes into a response packet
     */

    static void parseResponse(byte[] rawResponse) {
        ByteArrayOutputStream unescapeV = new ByteArrayOutputStream();
        // 0xAA and 0xBB are dropped, and 0xCC copies the byte after it unchanged; for example
        // {0xCC, 0xAA, 0x01} becomes {0xAA, 0x01}.
        for (int i = 0; i < rawResponse.length; i++) {
            if (rawResponse[i] == (byte) 0xAA || rawResponse[i] == (byte) 0xBB) {
                continue;
            } else if (rawResponse[i] == (byte) 0xCC) {
                i = i + 1;
            }
            unescapeV.write(rawResponse[i]);
        }
        byte[] response = unescapeV.toByteArray();

        int responseCode = 0;
        if (response.length >= 4) {
            // A frame starting with 0xF1 is a 4-byte status: bytes 0 to 2 are checked against byte
            // 3, and anything after byte 3 is cut off.
            if (response[0] == (byte) 0xF1) {
                byte[] temp = new byte[3];
                System.arraycopy(response, 0, temp, 0, 3);
                byte checksum = Checksum.compute(temp);
                if (checksum != response[3]) {
                    responseCode = -2;
                }
                temp = new byte[4];
                System.arraycopy(response, 0, temp, 0, 4);
                response = temp;
            } else if (response.length >= 5) {
                // Other frames carry a big-endian length in bytes 2 and 3 and need length + 5
                // bytes. With length 3, bytes 0 to 6 are checked against byte 7 and the frame is
                // cut to 8 bytes. -2 marks a checksum mismatch and -3 a frame that is too short.
                int length = ((response[2] & 0x0FF) << 8) | (response[3] & 0x0FF);
                if (response.length >= length + 5) {
                    byte[] temp = new byte[length + 4];
                    System.arraycopy(response, 0, temp, 0, temp.length);
                    byte checksum = Checksum.compute(temp);
                    if (checksum != response[temp.length]) {
                        responseCode = -2;
                    }
                    temp = new byte[length + 5];
                    System.arraycopy(response, 0, temp, 0, length + 5);
                    response = temp;
                } else {
                    responseCode = -3;
                }
            } else {
                responseCode = -3;
            }
        } else {
            responseCode = -3;
        }
        try {
            String value = HexUtil.toHexString(response);
            if (responseCode == -2) {
                new StringBuilder("in:").append(value).append(" (CRC Fail)");
                WisePadController.isDebugEnabled();
                new StringBuilder("in:").append(value).append(" (CRC Fail)");
                Session.flush();
            } else if (responseCode == -3) {
                new StringBuilder("in:").append(value).append(" (Wrong Length)");
                WisePadController.isDebugEnabled();
                new StringBuilder("in:").append(value).append(" (Wrong Length)");
                Session.flush();
            } else {
                new StringBuilder("in:").append(value).append(" (CRC Success)");
                WisePadController.isDebugEnabled();
                new StringBuilder("in:").append(value).append(" (CRC Success)");
                Session.flush();
            }
        } catch (Exception ex) {
            //donothing
        }
        // Frames marked -2 or -3 are dropped. A status frame yields a StatusPacket from bytes 1
        // and 2; any other frame yields a Packet from bytes 0 and 1, carrying the length-counted
        // data after byte 3.
        if (responseCode != -3 && responseCode != -2) {
            if (response[0] == (byte) 0xF1) {
                StatusPacket status = new StatusPacket(response[1], response[2]);
                WisePadController.handleResponse(status);
            } else {
                try {
                    int dataLength = ((response[2] & 0x0FF) << 8) | (response[3] & 0x0FF);
                    byte[] data = new byte[dataLength];
                    System.arraycopy(response, 4, data, 0, data.length);
                    Packet packet = new Packet(response[0], response[1], data);
                    WisePadController.sendPacket(packet);
                } catch (Exception ex2) {
                    //donothing
                }
            }
        }
    }

    /**
     * Disconnects and unregisters the broadcast receiver
     */
    protected final void teardown() {
        // Any failure to unregister is ignored, so a missing or already unregistered receiver does
        // not stop teardown.
        disconnect();

        try {
            context.unregisterReceiver(discoveryReceiver);
            discoveryReceiver = null;
        } catch (Exception ex) {

        }
    }

    /**
     * Bluetooth Version 2 Connection
     */
    protected final synchronized void connect(BluetoothDevice device) {
        if (bluetoothAdapter == null) {
            // Failure if the bluetooth adapter is unavailable
            WisePadController.notifyFailure(ErrorCode.FAIL_TO_START_BTV2, "");
        } else {

            // Only classic, dual mode or unknown device types are accepted
            try {
                // The device type is read by reflection; if that call fails, the check is skipped
                // and the device is accepted. A BLE-only device reports failure and resets the
                // mode.
                Method m = device.getClass().getMethod("getDeviceType");
                int devType = (Integer) m.invoke(device);
                if (devType != BluetoothDevice.DEVICE_TYPE_DUAL && devType != BluetoothDevice.DEVICE_TYPE_CLASSIC && devType != BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
                    WisePadController.notifyFailure(ErrorCode.FAIL_TO_START_BTV2, "");
                    WisePadController.setMode(BluetoothVersion.NONE);
                    return;
                }
            } catch (Exception ex) {
                //donothing
            }
            setState(3);
            if (searchThread != null) {
                TimeoutThread.cancel(searchThread);
                searchThread = null;
            }
            // Discovery is stopped before connecting, as Android advises, because an ongoing scan
            // slows a connection.
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
            // The receiver is registered only when none is held, once per action, so bond and
            // disconnect events reach it during the connect.
            if (discoveryReceiver == null) {
                try {
                    context.unregisterReceiver(discoveryReceiver);
                } catch (Exception ex2) {
                    //donothing
                }
                discoveryReceiver = new DiscoveryReceiver(this);
                IntentFilter getState = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
                context.registerReceiver(discoveryReceiver, getState);
                IntentFilter getDevice = new IntentFilter("android.bluetooth.device.action.FOUND");
                context.registerReceiver(discoveryReceiver, getDevice);
                IntentFilter endSearch = new IntentFilter("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
                context.registerReceiver(discoveryReceiver, endSearch);
                IntentFilter state = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
                context.registerReceiver(discoveryReceiver, state);
                IntentFilter aclConnected = new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECTED");
                context.registerReceiver(discoveryReceiver, aclConnected);
                IntentFilter aclReq = new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED");
                context.registerReceiver(discoveryReceiver, aclReq);
                IntentFilter bond = new IntentFilter("android.bluetooth.device.action.BOND_STATE_CHANGED");
                context.registerReceiver(discoveryReceiver, bond);
            }
            // ConnectTask may block while it waits for pairing, so it runs on its own thread
            // rather than inside this synchronized method.
            Thread connectTask = new Thread(new ConnectTask(this, device));
            connectTask.start();
        }
    }

    /**
     * Bluetooth Version 2 Connection
     */
    protected final synchronized void connectSocket(BluetoothSocket inSoc) {
        // Stop listening incoming requests
        if (socketThread != null) {
            AcceptThread.cancel(socketThread);
            socketThread = null;
        }
        // Stop connecting to any other device
        if (connectThread != null) {
            ConnectThread.cancel(connectThread);
            connectThread = null;
        }
        // If either stream cannot be taken, the link is torn down, the device is forgotten and
        // FAIL_TO_START_BTV2 is reported.
        try {
            // Take the input/output streams of the socket
            socket = inSoc;
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        } catch (IOException e) {
            // Failure if the socket connection goes wrong
            WisePadController.setMode(BluetoothVersion.NONE);
            teardown();
            pendingDevice = null;
            WisePadController.notifyFailure(ErrorCode.FAIL_TO_START_BTV2, "");
            return;
        }
        // Start the thread for listening
        threadsRunning = true;
        pollingEnabled = true;
        setState(5);
        sequenceNumber = 0x00;
        lastSeq = -1;
        waitingAck = false;
        receiveThread = new ReadThread(this, (byte) 0);
        receiveThread.start();

        monitorThread = new CommandSendThread(this, (byte) 0);
        monitorThread.start();
        writeBytes(HexUtil.hexToBytes("5507003F0000000101B8"));
        // Send a follow-up command after a second if still waiting
        Thread temp = new Thread(new KeepAliveTask(this));
        temp.start();
    }

    /**
     * BT4.0 Connection
     */
    protected final synchronized void connectBle(PipeStream passedInStream) {
        if (bluetoothAdapter == null) {
            WisePadController.notifyFailure(ErrorCode.FAIL_TO_START_BTV4, "");
        } else {
            // characteristic must be set before this runs, as startBluetooth4 does.
            if (characteristic.getUuid().equals(notifyUuid)) {
                notifyEnabled = true;
            }

            inputStream = passedInStream;
            threadsRunning = true;
            receiveThread = new ReadThread(this, (byte) 0);
            receiveThread.start();
            // writeLock is created before the writer thread starts, and before any BLE writeBytes
            // call needs it.
            writeLock = new Object();

            secureMode = true;
            pollingEnabled = true;
            sequenceNumber = 0x00;
            lastSeq = -1;

            monitorThread = new CommandSendThread(this, (byte) 0);
            monitorThread.start();
            writerThread = new BleWriteThread(this, (byte) 0);
            writerThread.start();
            // The opening frame goes straight to the characteristic, not through the writer
            // thread.
            characteristic.setValue(HexUtil.hexToBytes("5507003F0000000101B8"));
            gatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * Clears the pending packet when a status response names its command; a status for any other
     * command leaves it waiting.
     */
    protected final void handleAck(StatusPacket p) {
        if (pendingCommand != null) {
            if (p.getCommand() == pendingCommand.getCommand()) {
                clearPendingCommand();
            }
        }
    }

    /**
     * Queues a command unless a packet is still waiting for its response
     */
    protected final boolean enqueueCommand(Command c) {
        // A Packet is refused, returning false, while another Packet awaits its response; any
        // other command is always queued.
        boolean queued = false;
        if (pendingCommand != null && c instanceof Packet) {
            queued = false;
        } else {
            // With nothing pending, any leftover response timer is stopped and retryCount restarts
            // at 0.
            if (pendingCommand == null) {
                stopCommandTimer();
                retryCount = 0;
            }
            synchronized (commandQueue) {
                commandQueue.add(c);
            }
            queued = true;
            // Wakes any thread waiting on queueLock so the queued command can be sent.
            synchronized (queueLock) {
                queueLock.notify();
            }
        }
        return queued;
    }

    protected final synchronized void resetConnection() {
        secureMode = true;
        connectedDevice = null;
        socket = null;
        connectSocket((BluetoothSocket) null);
    }

    protected final void stopCommandTimer() {
        if (commandTimer != null) {
            ResponseTimeoutThread.cancel(commandTimer);
            commandTimer = null;
        }
    }

    /**
     * Called on a matching status, on the reader's answer, after the last retry and when the link
     * drops.
     */
    protected final void clearPendingCommand() {
        pendingCommand = null;
        stopCommandTimer();
    }

    /**
     * Stop all the running threads
     */

    protected final void stopThreads() {
        // Unlike disconnect, this leaves the streams and the socket open and does not change
        // state.
        try {
            context.unregisterReceiver(discoveryReceiver);
        } catch (Exception ex) {
        }
        discoveryReceiver = null;
        threadsRunning = false;

        if (receiveThread != null) {
            try {
                receiveThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            receiveThread = null;
        }

        // queueLock is notified after threadsRunning is cleared, so a thread waiting on it wakes
        // before the send thread is joined.
        synchronized (queueLock) {
            queueLock.notify();
        }
        if (monitorThread != null) {
            try {
                monitorThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            monitorThread = null;
        }
    }

    /**
     * BT v4 - Create Input Stream
     */

    protected final PipeStream createBridgeStream() {
        // Returns null if the buffer or stream cannot be built, after reporting FAIL_TO_START_BTV4
        // and closing the GATT link.
        PipeStream bridge = null;
        try {
            outputBuffer = new PipeBuffer();
            bridgeStream = new PipeStream(outputBuffer);
            bridge = bridgeStream;
        }
        catch (Exception ex) {
            WisePadController.notifyFailure(ErrorCode.FAIL_TO_START_BTV4, "");
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
                gatt = null;
            }
        }
        return bridge;
    }

    protected final synchronized void disconnect() {
        // Kill protocol layer threads
        if (state != 7 && state != 0) { // skip if already disconnecting or idle
            // threadsRunning is cleared and queueLock notified first. The streams are then closed
            // so that a read blocked on them can end before receiveThread is joined.
            threadsRunning = false;
            synchronized (queueLock) {
                queueLock.notify();
            }

            setState(7);

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Stop protocol layer threads
            if (receiveThread != null) {
                // These joins happen inside this synchronized method, so disconnect is never run
                // on the read thread itself; DisconnectTask is used there.
                try {
                    receiveThread.join();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                receiveThread = null;
            }
            if (monitorThread != null) {
                try {
                    monitorThread.join();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                monitorThread = null;
            }

            // Close the connections
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (socketThread != null) {
                AcceptThread.cancel(socketThread);
                socketThread = null;
            }
            if (connectThread != null) {
                ConnectThread.cancel(connectThread);
                connectThread = null;
            }
            setState(0);
            if (!WisePadController.connected) {
                WisePadController.disconnect();
            }
        }
    }

    protected final synchronized void forceDisconnect() {
        // Skips the joins and stream closing of disconnect. Since state becomes 0, a later
        // disconnect call does nothing.
        threadsRunning = false;
        setState(0);
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    protected final byte getPendingCommandCode() {
        // Returns 0xFF when no packet is pending.
        return (pendingCommand != null) ? pendingCommand.getCommand() : (byte) 0xFF;
    }

    /**
     * Restarts the read and send threads on the open streams.
     */
    protected final void startThreads() {
        // Unlike connectSocket, this leaves the sequence counters and pollingEnabled as they are.
        threadsRunning = true;
        receiveThread = new ReadThread(this, (byte) 0);
        receiveThread.start();
        monitorThread = new CommandSendThread(this, (byte) 0);
        monitorThread.start();
    }

    /**
     * Ends a search: discovery stops and the devices found are dropped.
     */
    protected final void resetTransaction() {
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        discoveredDevices = null;
        searchThread = null;
    }

    /**
     * Searches for a reader and connects to the first whose name matches deviceNameFilters
     * (state 1).
     */
    protected final synchronized void startBluetooth2() {
        if (bluetoothAdapter == null) {
            WisePadController.setMode(BluetoothVersion.NONE);
            WisePadController.notifyFailure(ErrorCode.FAIL_TO_START_BTV2, "");
            return;
        }
        // In state 1, DiscoveryReceiver connects the first device whose name matches a filter, or
        // reports failure when discovery ends without one.
        setState(1);
        discoveredDevices = new ArrayList();
        // An existing receiver is reused; a new one gets a single filter covering all six actions
        // it handles.
        if (discoveryReceiver == null) {
            discoveryReceiver = new DiscoveryReceiver(this);
            IntentFilter filter = new IntentFilter("android.bluetooth.device.action.FOUND");
            filter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
            filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
            filter.addAction("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED");
            filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
            context.registerReceiver(discoveryReceiver, filter);
        }
        bluetoothAdapter.startDiscovery();
    }

    /**
     * Opens the BLE link on the GATT connection the callback holds.
     */
    protected final void startBluetooth4(Bluetooth4Callback callback) {
        // gatt and characteristic must be set before connectBle, which reads characteristic. The
        // buffer behind the bridge stream is then handed to the callback's handler.
        gatt = callback.gatt;
        characteristic = callback.characteristic;
        connectBle(createBridgeStream());
        callback.handler.buffer = outputBuffer;
    }

    protected final void stopBluetooth2() {
        // teardown also unregisters the receiver; the pending device is then forgotten.
        teardown();
        pendingDevice = null;
    }

    protected final void stopBluetooth4() {
        // disconnect runs first, then the GATT link is disconnected, closed and dropped.
        disconnect();
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    /**
     * Drops the command in flight, so an unexpected packet does not wait for its status.
     */
    protected final void reset() {
        clearPendingCommand();
    }
}
