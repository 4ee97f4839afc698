/*
 * Drives one BLE reader over a GATT link by blocking the caller. connect starts a GATT client and
 * polls volatile flags until the reader is connected and its services are ready. transmit frames a
 * command, writes it in 20-byte chunks and polls until a reply is flagged ready. The flags and
 * reply fields change outside the waiting thread, for example through the static handle methods at
 * the end, while the caller only sleeps and checks them. init must run before connect, because it
 * stores the Context that connectGatt receives. Connect and response timeouts live in the static
 * TimeoutConfig, so every instance shares them.
 */
package com.cylalix.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.cylalix.core.api.Device;
import com.cylalix.ble.config.TimeoutConfig;
import com.cylalix.ble.config.UuidConfig;
import com.cylalix.ble.util.DeviceList;
import com.cylalix.ble.util.DeviceRegistry;
import com.cylalix.ble.util.FrameBuilder;
import com.cylalix.ble.util.HexUtils;

/**
 * BLE设备接口实现
 */
public class BleDevice implements Device {
	/**
	 * Null when the platform has no Bluetooth adapter; connectTo then refuses every address and
	 * resetAdapter skips stopping the scan.
	 */
	private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	/**
	 * Shared by every instance and replaced on each resetAdapter; ScanResultThread pushes the
	 * current registry contents into it.
	 */
	static DeviceList session = null;
	BluetoothGatt gatt;
	BluetoothGattCharacteristic writeCharacteristic;
	BluetoothGattCharacteristic notifyCharacteristic;
	/**
	 * These flags are volatile because the loops in connectTo, waitForConnected and disconnectGatt
	 * poll them while other threads change them.
	 */
	volatile boolean connecting = false;
	volatile boolean discovering = false;
	volatile boolean servicesReady = false;
	volatile boolean connected = false;
	volatile boolean connectFailed = false;
	/**
	 * Start time of the current exchange; writeData and readResponse both measure the response
	 * timeout from it, so the chunked write and the wait for the reply share one budget.
	 */
	long lastWriteTime;
	private long lastPollTime;
    String LOG_TAG = BleDevice.class.getSimpleName();
	/**
	 * Reply state that writeData clears before each send, so a reply left from an earlier exchange
	 * is never taken as the new one; readResponse copies responseLength bytes out of responseData
	 * once responseReady is set.
	 */
	volatile byte[] responseData;
	volatile boolean writePending = false;
	volatile boolean responseReady = false;
	byte[] responseHeader = null;
	int packetIndex = 0; 
	int responseLength = 0;
	private Context context;

	/**
	 * 构造函数
	 */
	public BleDevice() {
		// Clears scan state left by any earlier instance, since session and the device lists are
		// static.
		resetAdapter();
		// Writes the service, characteristic and descriptor UUIDs into the static UuidConfig, so
		// every instance sees the same set.
		configureUuids(
				"49535343-FE7D-4AE5-8FA9-9FAFD205E455",
				"49535343-FE7D-4AE5-8FA9-9FAFD205E455",
				"49535343-1E4D-4BD9-BA61-23C647249616",
				"49535343-8841-43F4-A8D4-ECBE34729BB3",
				"00002902-0000-1000-8000-00805f9b34fb");
	}

	/**
	 * BLE扫描返回
	 */
	private BluetoothAdapter.LeScanCallback scanCallback = new BleScanCallback(
			this);

	/**
	 * BLE GATT连接状态以及数据发送返回状态监听器
	 */
	private BluetoothGattCallback gattCallback = new BleGattCallback(this);


	/**
	 * 连接到一个指定的BLE设备
	 * 
	 * @param address 要连接到的BLE设备的MAC地址
	 * @param timeout 连接的超时时间,单位：毫秒(ms)
	 * @return 当连接成功时返回true，否则返回false
	 */
	private boolean connectTo(String address, float timeout) {
		// Returns true at once when already linked to this address; otherwise true only after
		// connected and servicesReady are both seen within timeout ms, and false on failure,
		// timeout or any exception during setup.
		boolean ret = false;
		if (adapter != null && address != null) {
	        // Returns true at once while the requested device is already connected.
	        if (isConnected() && gatt != null && address.equalsIgnoreCase(gatt.getDevice().getAddress())) {
	        		Log.d(LOG_TAG, "当前有设备连接");
	                ret = true;
	        } else {
	        		BluetoothDevice device = adapter.getRemoteDevice(address);

	        		if (device == null) {
	        			Log.d(LOG_TAG, "Device not found.  Unable to connect.");
	        			return false;
	        		}
	        		
	                try {
	                	// Characteristics of the previous link are dropped so they cannot be used
	                	// on the new one before services are found again.
	                	writeCharacteristic = null;
	                	notifyCharacteristic = null;
	                	connectFailed = false;
	    			
	                	// A scan still running is stopped before the connection attempt.
	                	adapter.stopLeScan(scanCallback);
	                	connecting = true;
	                	
	                	// Only one GATT client is kept: the old one is closed before connectGatt
	                	// replaces it.
	                	if(gatt != null) {
	                		gatt.close();
	                		gatt = null;
	                	}
						// The flags are cleared before the new client exists, so the wait below
						// cannot see stale true values.
						connected = false;
						servicesReady = false;
						// autoConnect is false, so this is a direct connection attempt.
						gatt = device.connectGatt(context, false, gattCallback);

					
	        			Log.d (LOG_TAG, "Trying to create a new connection. Gatt: " + gatt);
	        			ret = true;
	        			
	        			try {
							Thread.sleep(50);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
	                	// Polls every 5 ms; leaves with false when connecting turns false (see
	                	// handleDisconnected) or connectFailed is set (see handleServiceNotFound),
	                	// the latter also disconnecting.
	                	long start = SystemClock.elapsedRealtime();
	                	while (true) {
		                	long now = SystemClock.elapsedRealtime();
		                	if (now - start > timeout)
		                		break;
		                	if (connected && servicesReady)
		                		break;
		                	if (!connecting)
		                		return false;
		                	if(connectFailed) {
		                		System.out.println("连接失败");
		                		disconnectGatt();
		                		return false;
		                	}
		                	try {
								Thread.sleep(5);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
	                	}
	                	// On timeout the link is disconnected before failing.
	                	if (!connected || !servicesReady) {
	                		System.out.println("连接失败");
	                		disconnectGatt();
	                		return false;
	                	}
					} catch (Exception e) {
						ret = false;
						e.printStackTrace();
					}

	        }
		} else {
			Log.e(LOG_TAG, "BluetoothAdapter not initialized or unspecified address.");
			ret = false;
		}
		return ret;
	}

    /**
     * Second phase of connect: asks the existing GATT client to reconnect and waits up to timeout
     * ms under the same exit rules as connectTo's loop, disconnecting on any failure. Unlike
     * connectTo it does not reset the flags, so if connecting is already false it returns false on
     * the first pass unless the link is already up.
     */
    private boolean waitForConnected(float timeout) {
    	if (gatt != null) {
    		Log.d (LOG_TAG, "Trying to connect to an existing bluetoothGattServer");
    		gatt.connect();
		}

    	long start = SystemClock.elapsedRealtime();
    	while(true) {
    		long now = SystemClock.elapsedRealtime();
    		if (now - start > timeout)
    			break;
	    	if (connected && servicesReady) {
	    		return true;
	    	}
	    	if (!connecting)
	    		return false;

	        if (connectFailed) {
	        	System.out.println("连接失败");
	    		disconnectGatt();
	    		return false;
	    	}

	        try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    	if (connected && servicesReady)
    		return true;

		System.out.println("连接失败");
		disconnectGatt();
		return false;
    }

    /**
	 * 连接到一个指定的设备
	 * 
	 * @param address
	 *            设备的MAC地址
	 * @param connectTimeout
	 *            连接设备的超时时间:毫秒
	 * @return true表示连接成功，false表示连接失败
	 */
	private synchronized boolean connect(String address, long connectTimeout) {
		boolean blueToothConnected = false;

		// Zero or negative timeouts are rejected before anything is stored.
		if (connectTimeout <= 0) {
			Log.e(LOG_TAG, "蓝牙连接超时设置有误");
			return false;
		}
		TimeoutConfig.setConnectTimeout(connectTimeout);

		// At most 6000 ms goes to the first attempt. A stored timeout of 10000 gives connectTo
		// 6000 ms and, if that fails, waitForConnected the remaining 4000 ms on the same GATT
		// client; with 5000 only connectTo runs, for 5000 ms.
		blueToothConnected = connectTo(address, (float)Math.min(TimeoutConfig.getConnectTimeout(), 6000L));

		if (!blueToothConnected && TimeoutConfig.getConnectTimeout() > 6000L)
			blueToothConnected = waitForConnected(TimeoutConfig.getConnectTimeout() - 6000L);

		return blueToothConnected;
	}

	/**
	 * 设置UUID
	 * 
	 * @param serviceUuid1 服务UUID
	 * @param serviceUuid2 服务UUID
	 * @param readCharacteristicUuid 读UUID
	 * @param writeCharacteristicUuid 写UUID
	 * @param descriptorUuid UUID描述符
	 * @return 总是返回false
	 */
	private static boolean configureUuids(String serviceUuid1,
			String serviceUuid2, String readCharacteristicUuid,
			String writeCharacteristicUuid, String descriptorUuid) {
		// Errors from UuidConfig are only printed, so a failure can leave some UUIDs set and
		// others not.
		try {
			UuidConfig.setServiceUuid1(serviceUuid1);
			UuidConfig.setServiceUuid2(serviceUuid2);

			UuidConfig.setReadCharacteristicUuid(readCharacteristicUuid);
			UuidConfig.setWriteCharacteristicUuid(writeCharacteristicUuid);
			UuidConfig.setDescriptorUuid(descriptorUuid);
		} catch (Exception err) {
			err.printStackTrace();
		}
		return false;
	}

	/**
	 * 推送数据
	 * 
	 * @param data 传入发送指令的字节数组
	 * @param dataLen 传入发送指令的长度
	 * @return boolean
	 */
	private boolean writeData(byte[] data, int dataLen) {
		if (writeCharacteristic == null) {
			Log.e(LOG_TAG, "未找到可以用来发送数据的characteristic");
		} else {
			// The clock starts before framing, so the response timeout covers both the chunked
			// write and the wait in readResponse.
			lastWriteTime = SystemClock.elapsedRealtime();
			responseHeader = null;
			responseReady = false;
			responseData = null;
			packetIndex = 0;
			responseLength = 0;
			
			byte[] sendData = null;
			
			// A null or empty command sends FrameBuilder.frameHeader alone; transceive uses this
			// to request each follow-up packet, and cancel uses it to send its request.
			if (data == null || data.length == 0) {
				sendData = FrameBuilder.frameHeader;
			} else {
				sendData = FrameBuilder.buildFrame(data, dataLen);
				
			}
			
			int sendDataLength = sendData.length;
			
			Log.d(LOG_TAG, "准备发送数据:" + HexUtils.toHexString(sendData) +  "   长度:" + sendDataLength);
			
			try {
				//发送数据
				int pos = 0;
				// Each write sends 20 bytes and waits for handleWriteComplete to clear
				// writePending before the next; a 45-byte frame goes out as 20, 20 and 5 bytes. A
				// refused write, or a timeout counted from lastWriteTime, returns false partway
				// through the frame.
				while (sendDataLength >= 20) {
					byte[] sendData1 = new byte[20];//每20个字节分开发送
					 
					System.arraycopy(sendData, pos, sendData1, 0, sendData1.length);
					writeCharacteristic.setValue(sendData1);
					writePending = true;//指示正在发送数据
					if (!gatt.writeCharacteristic(writeCharacteristic))//写入发送数据
						return false;
		            while (writePending) {//循环等待数据发送完毕
		            	if (SystemClock.elapsedRealtime() - lastWriteTime >= TimeoutConfig.getResponseTimeout())
		            		return false;
		            	Thread.sleep(5);
		            }
		            
					sendDataLength -= 20;
					pos += 20;
				}
				
				if (sendDataLength > 0) {
					byte[] sendData1 = new byte[sendDataLength];
					
					System.arraycopy(sendData, pos, sendData1, 0, sendDataLength);
					writeCharacteristic.setValue(sendData1);
					writePending = true;//指示正在发送数据
					if (!gatt.writeCharacteristic(writeCharacteristic))//写入发送数据
						return false;
		            while (writePending) {//循环等待数据发送完毕
		            	if (SystemClock.elapsedRealtime() - lastWriteTime >= TimeoutConfig.getResponseTimeout())
		            		return false;
		            	Thread.sleep(5);
		            }
				}
				
				Log.d(LOG_TAG, "数据发送完成");
				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * 获取返回的指令内容
	 * @param data 传入要发送的指令
	 * @param dataLen 传入要发送的指令长度 如不知道指令长度就传入 data.length
	 * @param responseData 返回的指令数组
	 * @param timeoutConfig 超时时间
	 * @return  返回的指令数据长度
	 */
	private int readResponse(byte[] data, int dataLen,byte[] responseData, long timeoutConfig) {
		// Returns -1 when not connected, -2 when the write failed, -3 when no complete reply
		// arrives within the response timeout counted from lastWriteTime, and otherwise the reply
		// length.
		synchronized(this) {
		 
			// The timeout is stored globally, which also sets the budget of transceive's outer
			// loop.
			TimeoutConfig.setResponseTimeout(timeoutConfig);

			if (!isConnected()) {
				Log.d(LOG_TAG, "当前无设备连接");
				return -1;
			}

			if (!writeData(data, dataLen)) {
				Log.e(LOG_TAG, "发送数据失败");
				return -2;
			}

			// Polls every 2 ms until handleResponseComplete sets responseReady and reply bytes are
			// present.
			while (true) {
				if (responseReady && this.responseData != null)
					break;

				lastPollTime = SystemClock.elapsedRealtime();
				if (lastPollTime - lastWriteTime >= TimeoutConfig.getResponseTimeout())
					return -3;

				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// The caller's buffer must hold at least responseLength bytes, or arraycopy throws.
			System.arraycopy(this.responseData, 0, responseData, 0, responseLength);

			return responseLength;
		}
	}

	/**
	 * 发送指令
	 * @param  data 传入要发送的指令
	 * @param  dataLen 传入要发送的指令长度 如不知道指令长度就传入 data.length
	 * @param  responseData 返回的指令数组
	 * @param  timeoutConfig 超时时间
	 * @return int
	 */
	private synchronized int transceive(byte[] data, int dataLen,byte[] responseData, long timeoutConfig) {
		
		try {
			// Returns -4 for a null receive buffer or a dataLen outside 0..data.length, -3 for any
			// timeout or read failure (readResponse's -1 and -2 included), -6 and -7 for the
			// header values below, -1 on an exception, and otherwise the total number of bytes
			// received.
			int ret = -4;
			TimeoutConfig.setResponseTimeout(timeoutConfig);
			
			if (responseData == null) {
	    		Log.d(LOG_TAG, "指令接收空间为空");
				return ret;
			}
			
			if (data != null && (dataLen > data.length || dataLen < 0)) {
				//指令长度不对
				Log.d(LOG_TAG, "传入的指令长度不对");
				return ret;
			}
			
			// sb holds the hex text of every packet so far; its length divided by two is the byte
			// offset where the next packet goes in responseData.
			StringBuffer sb = new StringBuffer();
			long t = SystemClock.elapsedRealtime();
			byte[] senddata = data;
			// Each packet is first read into this scratch buffer, which is the same size as
			// responseData.
			byte[] packet = new byte[responseData.length];
			while(true) {
				long t2 = SystemClock.elapsedRealtime();
				
				// The outer deadline uses the same response timeout, counted from the first
				// request, so a multi-packet reply must finish within it.
				if((t2 - t) >= TimeoutConfig.getResponseTimeout()) {
					Log.d(LOG_TAG, "exchange data timeout");
					return -3;//超时
				}
				int recvLen = readResponse(senddata, dataLen, packet, TimeoutConfig.getResponseTimeout());
				// Only the first round sends the command; later rounds pass null, so writeData
				// sends the bare frame header to ask for the next packet.
				senddata = null;
				if (recvLen <= 0) {
					if (recvLen == -3) {
						Log.d(LOG_TAG, "超时");
					}
					return -3;//超时
				}
				
				if (recvLen > 0) {
					byte[] output = new byte[recvLen];
					System.arraycopy(packet, 0, output, 0, recvLen);
					System.arraycopy(output, 0, responseData, sb.length() / 2, recvLen);
					// Byte 9 of the reply header decides what happens next: 0x00 and 0x02 end the
					// exchange, 0x01 and 0x03 fetch another packet, 0x10 gives -6, and any other
					// value gives -7. For example, 20 bytes flagged 0x01 and then 8 bytes flagged
					// 0x02 land at offsets 0 and 20, and the method returns 28.
					if (responseHeader[9] == 0x00) {
						Log.d(LOG_TAG, "单包数据交互:接收完毕!");
						sb.append(HexUtils.toHexString(output));
						break;
					} else if (responseHeader[9] == 0x01 || responseHeader[9] == 0x03) {
						Log.d(LOG_TAG, "多包数据交互:首包/中间包接收完毕!");
						sb.append(HexUtils.toHexString(output));
						continue;
					} else if (responseHeader[9] == 0x02) {
						Log.d(LOG_TAG, "多包数据交互:最后一包接收完毕!");
						sb.append(HexUtils.toHexString(output));
						break;
					} else if (responseHeader[9] == 0x10) {
						Log.d(LOG_TAG, "请求获取终端剩余数据");
						return -6;
					} else {
						Log.d(LOG_TAG, "CCID头分包参数不对");
						return -7;
					}
				}
				
			}
			
			String receiveDatas = sb.toString();
			ret = receiveDatas.length() / 2;
			return ret;
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.d(LOG_TAG, "error occurred.");
		}
		return -1;
	}

	/**
	 * @return boolean
	 */
	private boolean isConnected() {
		// A link whose services are not yet ready counts as not connected, so readResponse returns
		// -1 for it.
		return (connected && servicesReady);//是已连接状态并且服务已经找到
	}

	/**
	 * 重置删除历史记录
	 * 
	 * @return boolean
	 */
	private synchronized boolean resetAdapter() {
			// Runs from the constructor and from init; it replaces the shared session and empties
			// both static device lists, so calling it on any instance clears scan results for all.
			session = new DeviceList();
			DeviceRegistry.clearDevices();
			DeviceList.devices.clear();
			
			if (adapter != null)
				adapter.stopLeScan(scanCallback);
		 
		return true;
	}

	/**
	 * 关闭连接的GATT设备
	 * @return boolean
	 */
	private synchronized boolean disconnectGatt() {
		// Waits up to 8000 ms, polling every 10 ms, for connected to drop, and returns false only
		// if it is still set by then. The GATT client is disconnected but not closed, so
		// waitForConnected can still call connect on it.
		boolean ret = true;
		if (gatt != null) {
			gatt.disconnect();
		}
		long start = SystemClock.elapsedRealtime();
		while (true) {
            long now = SystemClock.elapsedRealtime();
            if (now - start > 8000L)
                break;
			 
			if (!connected) 
				return true;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (connected)
			ret = false;
		return ret;
	}
	
	@Override
	public int transmit(byte[] data, int dataLen, byte[] responseData, long timeoutConfig) {
		 return transceive(data, dataLen, responseData, timeoutConfig);
	}

	@Override
	public Object init(Object context, Object[] objs) {
		// The Context must be stored before connect, because connectGatt receives it; the second
		// argument is ignored.
		this.context = (Context) context;
		return resetAdapter();
	}

	 
	@Override
	public boolean connect(Object obj) {
		// Only a String address is accepted, and it connects with the timeout already stored in
		// TimeoutConfig.
		if(obj instanceof String) {
			return connect((String)obj, TimeoutConfig.getConnectTimeout());
		}
		if(TimeoutConfig.isEnabled()
				&& "连接失败:连接是传入的mac不是String类型".trim().length() != 0) 
			Log.e(LOG_TAG, "连接失败:连接是传入的mac不是String类型");
		return false;

	}

	@Override
	public boolean disconnect() {
		return disconnectGatt();
	}
	
	/**
	 * 取消命令
	 * 
	 * @return boolean 
	 */
	@Override
	public boolean cancel() {
		try {
			// Zeroed before taking the lock, so a transmit waiting for its reply times out at once
			// and lets go of it.
			TimeoutConfig.setResponseTimeout(0);
			synchronized (this) {
				// Spins for one second while holding the lock, without sleeping, before the
				// request goes out.
				long st = SystemClock.elapsedRealtime();
				while ((SystemClock.elapsedRealtime() - st) <= 1000L);
				byte[] recvBuffer = new byte[300];
				// A null command makes writeData send only the frame header; success needs exactly
				// 10 reply bytes whose first byte prints as 81.
				int ret = transceive(null, 0, recvBuffer, 3000L);
				if (ret > 0) {
					Log.d(LOG_TAG, "cancel return"
							+ HexUtils.toHexStringOfLength(recvBuffer, ret));
				}
				if ((ret == 10)
						&& (HexUtils.toHexStringOfLength(recvBuffer, 1)
								.equals("81")))
					return true;
				return false;
			}
		} catch (Exception localException) {
			localException.printStackTrace();
		}
		return false;
	}

	/**
	 * The whole reply has arrived; ends the wait in transceive.
	 */
	static void handleResponseComplete(BleDevice device) {
		device.responseReady = true;
	}

	/**
	 * The last chunk was written; lets the sender go on with the next one.
	 */
	static void handleWriteComplete(BleDevice device) {
		device.writePending = false;
	}

	/**
	 * The link dropped; ends a connect wait still running.
	 */
	static void handleDisconnected(BleDevice device) {
		device.connecting = false;
	}

	/**
	 * Drops the GATT client after it was closed.
	 */
	static void releaseResources(BleDevice device) {
		device.gatt = null;
	}

	/**
	 * The reader lacks the expected service or characteristics; the connect wait fails.
	 */
	static void handleServiceNotFound(BleDevice device) {
		device.connectFailed = true;
	}
}
