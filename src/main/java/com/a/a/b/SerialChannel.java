package com.a.a.b;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.zalratec.command.BluetoothCallback;
import com.lormeza.util.Logger;
import com.lorrerex.audio.decode.ByteUtil;

import java.io.InputStream;
import java.io.OutputStream;

public class SerialChannel {
	private static SerialChannel instance;
	private static MessageHandler eventHandler;
	byte[] readBuffer;
	String targetAddress;
	byte[] packetBuffer;
	Logger logger = Logger.getLogger(SerialChannel.class);
	private boolean connected = false;
	private int maxAttempts = 10;
	private int attemptCount = 0;

	public BluetoothSocket socket = null;
	public Thread readerThread = null;
	public InputStream inputStream = null;
	public OutputStream outputStream = null;

	BluetoothDevice device = null;

	private BluetoothSessionManager sessionManager = null;

	BluetoothDevice connectingDevice = null;

	private Byte lockByte = new Byte((byte) 0);
	private byte[] lockData = null;

	String pairingPin = "1234";

	String sppUuid = "00001101-0000-1000-8000-00805F9B34FB";
	Context context;
	BluetoothCallback callback;
	volatile boolean readPending = false;
	volatile boolean connectDone = false;
	volatile boolean waitingForReply = false;

	long sendStartTime = 0;
	long timeoutMillis = 3000;

	/**
	 * Frame reassembly, done by MessageHandler: receiving is set while a frame is only partly in
	 * receiveBuffer; payload is the last whole frame's payload.
	 */
	boolean receiving = false;
	byte[] receiveBuffer = null;
	byte[] payload = null;

	/**
	 * XOR of the first len bytes. Example for payload 01 02: 4D ^ 00 ^ 02 ^ 01 ^ 02 = 4C, giving
	 * the frame 4D 00 02 01 02 4C. The result is returned as a sign-extended int, and callers cast
	 * it back to byte.
	 */
	static int xorChecksum(byte[] s, int len) {
		int i;
		byte ret = 0;

		for (i = 0; i < (0 + len); i++)
			ret ^= s[i];
		return ret;
	}

	private SerialChannel(Context context, BluetoothCallback callback) {
		this.context = context;
		this.callback = callback;

		// sessionManager is an instance field, so this is always true here and each instance
		// starts its own session.
		if (sessionManager == null) {
			eventHandler = new MessageHandler(this, (byte) 0);
			sessionManager = new BluetoothSessionManager(this.context, eventHandler);
			sessionManager.startSession();
		}
	}

	/**
	 * Only the first call's context and callback are kept. Later arguments are ignored.
	 */
	public static SerialChannel getInstance(Context context, BluetoothCallback callback) {
		if (instance == null) {
			instance = new SerialChannel(context, callback);
		}
		return instance;
	}

	private synchronized boolean isConnected() {
		return connected;
	}

	/**
	 * Clearing waitingForReply ends a wait in receive or sendAndReceive without the onTimeout
	 * callback. It is not synchronized, so it can run while receive holds the lock.
	 */
	public final void cancelWait() {
		timeoutMillis = -2000;
		logger.debug("停止柱塞");
		waitingForReply = false;
	}

	public final synchronized void setConnected(boolean connected) {
		this.connected = connected;
	}

	/**
	 * Runs when a connect attempt has ended, either way: ends connect's wait and starts frame
	 * reassembly afresh.
	 */
	final void open() {
		receiving = false;
		receiveBuffer = null;
		connectDone = true;
	}

	/**
	 * Hands the payload of a whole frame to the waiting receive.
	 */
	final void processPayload() {
		readBuffer = new byte[payload.length];
		System.arraycopy(payload, 0, readBuffer, 0, payload.length);
		waitingForReply = false;
	}

	/**
	 * True when the last receive ended through cancelWait.
	 */
	public final boolean wasCancelled() {
		return timeoutMillis < 0;
	}

	public final synchronized void send(byte[] data) {
		if (isConnected()) {
			// Frame: 0x4D, 2-byte length, payload, XOR checksum
			byte sendData[] = new byte[data.length + 4];

			sendData[0] = 0x4d;
			// The length is big-endian. Payloads over 65535 bytes don't fit these two bytes.
			sendData[1] = (byte) (data.length / 256);
			sendData[2] = (byte) (data.length % 256);

			System.arraycopy(data, 0, sendData, 3, data.length);
			sendData[sendData.length - 1] = (byte) xorChecksum(sendData, sendData.length - 1);

			
			logger.debug("bluetooth senddata:" + ByteUtil.toHexString(sendData, sendData.length));
			sessionManager.writeToAllDevices(sendData);
		} else {
			logger.debug("蓝牙未连接");
		}
	}

	/**
	 * Polls every 100 ms, with no time limit, until another thread sets connectDone.
	 */
	public final boolean connect(String address) {
		if (!isConnected()) {
			targetAddress = address;
			BluetoothAdapter mBluetooth = BluetoothAdapter.getDefaultAdapter();
			BluetoothDevice device = mBluetooth.getRemoteDevice(address);

			connectDone = false;
			sessionManager.connectTo(device);
			while (!connectDone) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return isConnected();
		} else {
			return isConnected();
		}
	}

	/**
	 * timeout is in milliseconds, checked in 10 ms steps, so anything below 10 times out at once.
	 * Another thread fills readBuffer and clears waitingForReply. On timeout, onTimeout fires and
	 * null is returned unless data arrived.
	 */
	public final synchronized byte[] receive(int timeout) {
		if (isConnected()) {
			readBuffer = null;
			timeoutMillis = timeout;
			waitingForReply = true;
			while (waitingForReply) {
				for (int i = 0; i < timeout / 10; i++) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (!waitingForReply) {
						logger.debug("接受到數據");
						break;
					}
				}
				if (waitingForReply) {
					logger.debug("蓝牙接收数据超时");
					callback.onTimeout();
					waitingForReply = false;
				}
			}
			if (readBuffer != null) {
				logger.debug("bluetooth read data:" + ByteUtil.toHexString(readBuffer, readBuffer.length));
			}

			return readBuffer;
		} else {
			logger.debug("蓝牙设备未连接");
			return null;
		}
	}

	public final byte[] sendAndReceive(byte[] data) {
		if(isConnected()){
			// Cleared before sending so that a null result means no reply arrived.
			readBuffer=null;
			byte sendData[] = new byte[data.length + 4];

			sendData[0] = 0x4d;
			sendData[1] = (byte) (data.length / 256);
			sendData[2] = (byte) (data.length % 256);

			System.arraycopy(data, 0, sendData, 3, data.length);
			sendData[sendData.length - 1] = (byte) xorChecksum(sendData, sendData.length-1);
			logger.debug("bluetooth senddata:"+ByteUtil.toHexString(sendData, sendData.length));
			this.sessionManager.writeToAllDevices(sendData);
			
			waitingForReply = true;
			while (waitingForReply) {
				// 500 steps of 10 ms give about 5 seconds before onTimeout.
				for (int i = 0; i < 500; i++) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (!waitingForReply) {
						logger.debug("接受到數據");
						break;
					}
				}
				if (waitingForReply) {
					logger.debug("蓝牙接收数据超时");
					callback.onTimeout();
					waitingForReply = false;
				}
			}
			if(readBuffer!=null){
				logger.debug("返回數據:"+ByteUtil.toHexString(readBuffer, readBuffer.length));
			}
			return readBuffer;
		} else {
			logger.debug("蓝牙设备未连接");
			return null;
		}
	}
}
