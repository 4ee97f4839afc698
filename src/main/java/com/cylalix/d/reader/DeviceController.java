/*
 * Drives a reader device over audio, Bluetooth or USB through one DeviceManager channel. It sends
 * hex command templates taken from the DeviceType and checks the two-byte status word at the end
 * of each reply. A caller must first run initDevice, which opens the channel and records the
 * connection kind in deviceType, and then isReady to connect; each device operation asks
 * isConnected before it transmits. Replies ending in 90 00 are decoded into results, while other
 * status words, empty replies and exceptions become an INTENT_ERROR broadcast and a null or false
 * return. The headsetPlugged and usbPowered flags are set by isReady, read by isConnected and
 * cleared by disconnect.
 */
package com.cylalix.d.reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.cylalix.bluetooth.manage.util.BluetoothState;
import com.cylalix.bluetooth.manage.util.DeviceDialog;
import com.cylalix.audio.driver.core.util.DataUtils;
import com.cylalix.connect.BtConnector;
import com.cylalix.device.DeviceManager;
import com.cylalix.device.model.DeviceType;
import com.cylalix.codec.HexUtil;
import com.cylalix.codec.TlvParser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 设备控制器
 */
public abstract class DeviceController {

	/**
	 * Created in the constructor; every transmit, open, connect, disconnect and cancel call goes
	 * through this one instance.
	 */
	private DeviceManager channel;
	private Context context;
	/**
	 * Source of command templates: getCommand(name) returns a hex string that HexUtil.fromHex
	 * turns into the header bytes that the methods below patch and send.
	 */
	protected DeviceType commands = null;
	/**
	 * Zero means no successful initDevice yet, and isReady and isConnected both treat zero as not
	 * initialized.
	 */
	private int deviceType = 0;
	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Kept so that a later Bluetooth initDevice can unregister the previous receiver before it
	 * registers a new one.
	 */
	private DeviceFoundReceiver receiver;
	ArrayList<BluetoothDevice> pendingItems = new ArrayList<BluetoothDevice>();
	/**
	 * Set by a successful audio connect in isReady, required by isConnected for audio, and cleared
	 * by a successful disconnect.
	 */
	private boolean headsetPlugged = false;
	/**
	 * Plays the same part for USB: isConnected returns this value directly when deviceType is USB.
	 */
	private boolean usbPowered = false;
	private String tag = DeviceController.class.getSimpleName();

	/**
	 * Stores the context used for broadcasts and receivers; deviceType stays zero until initDevice
	 * succeeds.
	 */
	public DeviceController(DeviceType deviceType, Context context) {
		this.context = context;
		this.commands = deviceType;
		channel = new DeviceManager();
	}

	/**
	 * Sends an INTENT_ERROR broadcast whose single extra is keyed by the operation, for example
	 * ERROR_GETSN. Its value is the hex of the failing status word, "interaction timeout" for a
	 * non-positive reply length, or "execute error" after an exception.
	 */
	private void broadcastError(String name, String msg) {
		Intent intent = new Intent("INTENT_ERROR");
		intent.putExtra(name, msg);
		context.sendBroadcast(intent);
	}

	public final int getDeviceType() {
		return deviceType;
	}

	/**
	 * Raw pass-through to the channel with no connection check and no status word handling; it
	 * passes waitTime as transmit's second argument and the same 3000L last argument as every
	 * other call here, and returns transmit's reply length.
	 */
	public final int exchange(byte[] cmd, int waitTime, byte[] respBuf) {
		return channel.transmit(cmd, waitTime, respBuf, 3000L);
	}

	/**
	 * 计算MAC
	 * 
	 * @param src
	 *            参与计算的数据（byte[]）
	 * @param block
	 *            计算模式（P2：0x00 或 0x80）
	 */
	public final HashMap calculateMac(Object src, byte block) {
		try {
			// The connection is checked first, so a disconnected device gives null without any
			// broadcast.
			if (!isConnected()) {
				Log.e(tag, "no connection detected，unable to get mac");
				return null;
			}
			HashMap map = new HashMap();
			if (src == null) {
				Log.e(tag, "Operation fail:input cann't be null");
				return null;
			}
			byte[] srcData = null;
			if (!(src instanceof byte[])) {
				Log.e(tag, "Operation Fail:only string or byte[] is supposed to be used to calculate mac");
				return null;
			}
			srcData = (byte[]) src;
			StringBuffer randomNum = new StringBuffer();
			// Any positive spare length from ReaderSettings ends the call with null before a
			// command is built.
			if (ReaderSettings.getSpareLength() > 0) {
				Log.d(tag, "no random number input detected.");
				return null;
			}
			if (randomNum.length() > 0)
				srcData = HexUtil.fromHex(randomNum.toString() + HexUtil.toHex(srcData));
			if (srcData != null) {
				Log.i(tag, "prepare to calculate mac");
				System.out.println("srcData:" + HexUtil.toHex(srcData));
			}
			byte[] sendBuffer;
			// Under 256 bytes the command is a 5-byte header plus the data; from 256 bytes on, two
			// more bytes carry the length. For example, 8 data bytes give a 13-byte buffer and 300
			// give 307.
			if (srcData.length < 256)
				sendBuffer = new byte[srcData.length + 5];
			else
				sendBuffer = new byte[srcData.length + 7];
			byte[] params = HexUtil.fromHex(commands.getCommand("CALCULATEMAC"));
			// Only the P2 values 0x00 and 0x80 are accepted, and the chosen one overwrites byte 3
			// of the CALCULATEMAC template; any other value returns null without a broadcast.
			if (block == 0x00) {
				params[3] = 0x00;
			} else if (block == (byte) 0x80) {
				params[3] = (byte) 0x80;
			} else {
				Log.w(tag, "Operation fail:command P2 input error," + "the mode to calculate mac is not supported currently");
				return null;
			}
			// For short data, header byte 4 holds the data length (8 bytes becomes 0x08); for 256
			// bytes or more, byte 4 keeps its template value.
			if (srcData.length < 256)
				params[4] = (byte) srcData.length;
			// The do-while(false) only serves as a block that break can leave once the short form
			// has been copied.
			do {
				System.arraycopy(params, 0, sendBuffer, 0, 5);
				if (srcData.length < 256) {
					System.arraycopy(srcData, 0, sendBuffer, 5, srcData.length);
					break;
				}
				// The long form writes the length high byte first after the header. For 300 bytes,
				// 300/256 = 1 and 300%256 = 44, so bytes 5 and 6 are 0x01 0x2C and the data starts
				// at byte 7.
				sendBuffer[5] = (byte) (srcData.length / 256);
				sendBuffer[6] = (byte) (srcData.length % 256);
				System.arraycopy(srcData, 0, sendBuffer, 7, srcData.length);
			} while (false);
			byte[] respBuf = new byte[300];
			int len = channel.transmit(sendBuffer, sendBuffer.length, respBuf, 3000L);
			if (len > 0) {
				byte arrayOfByte1[] = new byte[len];
				System.arraycopy(respBuf, 0, arrayOfByte1, 0, len);
				// Success is status word 90 00 in the last two reply bytes, where -112 is 0x90 as
				// a signed Java byte. A reply shorter than two bytes throws here and is reported
				// through the catch as execute error.
				if (arrayOfByte1[len - 2] == -112 && arrayOfByte1[len - 1] == 0) {
					// Hex of the reply without its status word. The first 16 hex characters (8
					// bytes) become resultMac and the rest generalRandom: 12 data bytes give 24
					// characters, 16 for the MAC and 8 for generalRandom. Under 16 characters,
					// both entries stay empty strings.
					String result = DataUtils.toHexString(arrayOfByte1, len - 2);
					String resultMac = "";
					String generalRandom = "";
					if (result.length() >= 16) {
						resultMac = result.substring(0, 16);
						if (result.length() > 16)
							generalRandom = result.substring(16);
					}
					map.put("resultMac", resultMac);
					map.put("generalRandom", generalRandom);
					return map;
				}
				// Any other status word is broadcast as four hex characters, and the method falls
				// through to return null.
				byte temp[] = new byte[2];
				temp[0] = arrayOfByte1[len - 2];
				temp[1] = arrayOfByte1[len - 1];
				broadcastError("ERROR_CALCULATEMAC", HexUtil.toHex(temp));
			} else {
				broadcastError("ERROR_CALCULATEMAC", "interaction timeout");
			}
		} catch (Exception Ex) {
			Log.e(tag, "error occurs trying to calculate mac");
			Ex.printStackTrace();
			broadcastError("ERROR_CALCULATEMAC", "execute error");
		}
		return null;
	}

	/**
	 * 初始化设备，根据不同的设备类型初始化不同的设备
	 * 
	 * @param deviceType
	 *            设备类型
	 * @return true，false 是否成功
	 */
	public final boolean initDevice(int deviceType) {
		boolean result = false;
		// Each branch opens the channel with its own device name; a deviceType that matches no
		// branch leaves result false and opens nothing.
		if (deviceType == ConnectionType.AUDIO) {
			System.out.println("准备初始化音频设备");
			result = channel.open(context, "AudioDevice");
		} else if (deviceType == ConnectionType.BLUETOOTH) {
			System.out.println("准备初始化蓝牙设备");
			result = channel.open(context, "BlueToothDevice", null, null, 0, 0, false);
			// Discovery is cancelled and an ACTION_FOUND receiver is registered on the application
			// context whether or not the open succeeded.
			BluetoothState.cancelDiscovery();
			IntentFilter intentFilter = new IntentFilter();
			// 新设备上发现
			intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
			// Unregistering the earlier receiver first keeps repeated initDevice calls from
			// stacking receivers on the long-lived application context.
			if (receiver != null) {
				context.getApplicationContext().unregisterReceiver(receiver);
			}
			receiver = new DeviceFoundReceiver(this);
			context.getApplicationContext().registerReceiver(receiver, intentFilter);
		} else if (deviceType == ConnectionType.USB) {
			System.out.println("准备初始化USB设备");
			result = channel.open(context, "USBDevice");
		}
		if (!result) {
			System.out.println("设备初始化失败");
		} else {
			System.out.println("设备初始化成功");
			// deviceType changes only on success, so a failed init keeps the previous kind, or
			// zero, for isReady and isConnected.
			this.deviceType = deviceType;
		}
		return result;
	}

	/**
	 * 连接设备，支持蓝牙、音频接口方式
	 * 
	 * @param deviceName
	 *            蓝牙MAC地址 如：AA:BB:CC:DD:00:11
	 * @return true，false 是否成功
	 */
	public final synchronized boolean isReady(String deviceName) {
		boolean isConnected = false;
		// The checks run in this order: not initialized, already connected (true without
		// reconnecting), missing channel, then one connect attempt for the recorded connection
		// kind.
		if (deviceType == 0) {
			System.out.println("未成功初始化设备");
		} else if (isConnected()) {
			isConnected = true;
		} else if (channel == null) {
			Log.e(tag, "SDK未初始化");
		} else if (deviceType == ConnectionType.BLUETOOTH) {
			try {
				if (deviceName != null && deviceName.length() != 0) {
					// A null or empty MAC address skips the attempt and returns false; exceptions
					// from BtConnector are logged and also give false.
					isConnected = BtConnector.connectBluetooth(channel, deviceName, context);
				} else {
					Log.e(tag, "传入的参数设备MAC不正确");
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(tag, "蓝牙连接出现异常");
			}
		} else if (deviceType == ConnectionType.AUDIO) {
			try {
				isConnected = BtConnector.connectAudio(channel, context, true);
				// Recording the audio result here is what lets isConnected report an audio
				// connection later; usbPowered does the same for USB just below.
				headsetPlugged = isConnected;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (deviceType == ConnectionType.USB) {
			// USB passes deviceName straight to channel.connect, with no null or empty check.
			isConnected = channel.connect(deviceName);
			usbPowered = isConnected;
		} else {
			Log.d(tag, "device type error.");
		}
		return isConnected;
	}

	/**
	 * 更新工作密钥，不需要更新的密钥传入空
	 * 
	 * @param tdk
	 *            传入密钥的值 （密钥值长度：24H，40H）
	 * @param pik
	 *            传入密钥的值 （密钥值长度：24H，40H）
	 * @param mak
	 *            传入密钥的值 （密钥值长度：24H，40H）
	 * @return 返回更新状态，true更新成功；false更新失败 boolean[0]:TDK boolean[1]:PIK
	 *         boolean[2]:MAK
	 */
	public final boolean[] updateWorkKeys(String tdk, String pik, String mak) {
		// Each key is handled on its own and its flag reports only that key, so the result is
		// {TDK, PIK, MAK}, and a skipped or failed key does not stop the others.
		boolean boolTDK = false;
		boolean boolPIK = false;
		boolean boolMAK = false;
		try {
			if (!isConnected()) {
				Log.e(tag, "no connection detected, unable to update work keys");
				return new boolean[] { false, false, false };
			}
			// A null or blank key is not updated and gives false. Otherwise the trimmed hex must
			// be 24 or 40 characters; any other length gives false and sends no command.
			if ((tdk != null) && (tdk.trim().length() != 0)) {
				if ((tdk.trim().length() == 24) || (tdk.trim().length() == 40)) {
					Log.i(tag, "prepare to update TDK");
					// 24 hex characters are 12 bytes: header byte 3 becomes 1 and byte 4, the
					// length, becomes 12, so the 17-byte buffer is the 5-byte header plus the key.
					if (tdk.trim().length() == 24) {
						byte sendBuffer[] = new byte[17];
						byte params[] = HexUtil.fromHex(commands.getCommand("UPDATE_TDK"));
						params[3] = 1;
						params[4] = 12;
						System.arraycopy(params, 0, sendBuffer, 0, 5);
						System.arraycopy(HexUtil.fromHex(tdk.trim()), 0, sendBuffer, 5, 12);
						byte respBuffer[] = new byte[300];
						int nLen = channel.transmit(sendBuffer, sendBuffer.length, respBuffer, 3000L);
						if (nLen > 0) {
							byte arrayOfByte1[] = new byte[nLen];
							System.arraycopy(respBuffer, 0, arrayOfByte1, 0, nLen);
							// Status word 90 00 marks success. Another status word is broadcast as
							// ERROR_UPDATEWORKKEY, and a non-positive length as a timeout; both
							// leave the flag false.
							if (arrayOfByte1[nLen - 2] == -112 && arrayOfByte1[nLen - 1] == 0) {
								Log.d(tag, "succeed updating TDK");
								boolTDK = true;
							} else {
								Log.d(tag, "更新TDK失败");
								byte temp[] = new byte[2];
								temp[0] = arrayOfByte1[nLen - 2];
								temp[1] = arrayOfByte1[nLen - 1];
								broadcastError("ERROR_UPDATEWORKKEY",HexUtil.toHex(temp));
								boolTDK = false;
							}
						} else {
							Log.d(tag, "指令交互超时");
							broadcastError("ERROR_UPDATEWORKKEY","interaction timeout");
							boolTDK = false;
						}
					} else {
						// 40 hex characters are 20 bytes: byte 3 becomes 0 and byte 4 becomes 20,
						// which gives a 25-byte buffer.
						byte[] sendBuffer = new byte[25];
						byte[] params = HexUtil.fromHex(commands.getCommand("UPDATE_TDK"));
						params[3] = 0;
						params[4] = 20;
						System.arraycopy(params, 0, sendBuffer, 0, 5);
						System.arraycopy(HexUtil.fromHex(tdk.trim()), 0, sendBuffer, 5, 20);
						byte[] respBuffer = new byte[300];
						int len = channel.transmit(sendBuffer, sendBuffer.length, respBuffer, 3000L);
						if (len > 0) {
							byte[] respData = new byte[len];
							System.arraycopy(respBuffer, 0, respData, 0, respData.length);
							if (respData[len - 2] == (byte) 0x90 && respData[len - 1] == (byte) 0x00) {
								Log.d(tag, "succeed updating TDK");
								boolTDK = true;
							} else {
								Log.d(tag, "更新TDK失败");
								byte temp[] = new byte[2];
								temp[0] = respData[len - 2];
								temp[1] = respData[len - 1];
								broadcastError("ERROR_UPDATEWORKKEY",HexUtil.toHex(temp));
								boolTDK = false;
							}
						} else {
							Log.d(tag, "指令交互超时");
							broadcastError("ERROR_UPDATEWORKKEY","interaction timeout");
							boolTDK = false;
						}
					}
				} else {
					Log.i(tag, "Failed updating tdk:length error.");
					boolTDK = false;
				}
			} else {
				Log.i(tag, "tdk will not be updated.");
				boolTDK = false;
			}
			// PIK follows the same length and reply rules as TDK, using the UPDATE_PIK template.
			if ((pik == null) || (pik.trim().length() == 0)) {
				Log.i(tag, "pik will not be updated.");
				boolPIK = false;
			} else {
				if ((pik.trim().length() == 24) || (pik.trim().length() == 40)) {
					Log.i(tag, "prepare to update PIK");
					if (pik.trim().length() == 24) {
						byte sendBuffer[] = new byte[17];
						byte params[] = HexUtil.fromHex(commands.getCommand("UPDATE_PIK"));
						params[3] = 1;
						params[4] = 12;
						System.arraycopy(params, 0, sendBuffer, 0, 5);
						System.arraycopy(HexUtil.fromHex(pik.trim()), 0, sendBuffer, 5, 12);
						byte respBuffer[] = new byte[300];
						int nLen = channel.transmit(sendBuffer, sendBuffer.length, respBuffer, 3000L);
						if (nLen > 0) {
							byte arrayOfByte1[] = new byte[nLen];
							System.arraycopy(respBuffer, 0, arrayOfByte1, 0, nLen);
							if (arrayOfByte1[nLen - 2] == -112 && arrayOfByte1[nLen - 1] == 0) {
								Log.d(tag, "succeed updating PIK");
								boolPIK = true;
							} else {
								Log.d(tag, "更新PIK失败");
								byte temp[] = new byte[2];
								temp[0] = arrayOfByte1[nLen - 2];
								temp[1] = arrayOfByte1[nLen - 1];
								broadcastError("ERROR_UPDATEWORKKEY",HexUtil.toHex(temp));
								boolPIK = false;
							}
						} else {
							Log.d(tag, "指令交互超时");
							broadcastError("ERROR_UPDATEWORKKEY","interaction timeout");
							boolPIK = false;
						}
					} else {
						byte sendBuffer[] = new byte[25];
						byte params[] = HexUtil.fromHex(commands.getCommand("UPDATE_PIK"));
						params[3] = 0;
						params[4] = 20;
						System.arraycopy(params, 0, sendBuffer, 0, 5);
						System.arraycopy(HexUtil.fromHex(pik.trim()), 0, sendBuffer, 5, 20);
						byte respBuffer[] = new byte[300];
						int nLen = channel.transmit(sendBuffer, sendBuffer.length, respBuffer, 3000L);
						if (nLen > 0) {
							byte arrayOfByte1[] = new byte[nLen];
							System.arraycopy(respBuffer, 0, arrayOfByte1, 0, nLen);
							if (arrayOfByte1[nLen - 2] == -112 && arrayOfByte1[nLen - 1] == 0) {
								Log.d(tag, "succeed updating PIK");
								boolPIK = true;
							} else {
								Log.d(tag, "更新PIK失败");
								byte temp[] = new byte[2];
								temp[0] = arrayOfByte1[nLen - 2];
								temp[1] = arrayOfByte1[nLen - 1];
								broadcastError("ERROR_UPDATEWORKKEY",HexUtil.toHex(temp));
								boolPIK = false;
							}
						} else {
							Log.d(tag, "指令交互超时");
							broadcastError("ERROR_UPDATEWORKKEY","interaction timeout");
							boolPIK = false;
						}
					}
				} else {
					Log.i(tag, "Failed updating pik:length error.");
					boolPIK = false;
				}
			}
			// MAK follows the same rules again, using the UPDATE_MAK template.
			if ((mak == null) || (mak.trim().length() == 0)) {
				Log.i(tag, "mak will not be updated.");
				boolMAK = false;
			} else {
				if ((mak.trim().length() == 24) || (mak.trim().length() == 40)) {
					Log.i(tag, "prepare to update MAK");
					if (mak.trim().length() == 24) {
						byte[] arrayOfByte1 = new byte[17];
						byte[] arrayOfByte = HexUtil.fromHex(commands.getCommand("UPDATE_MAK"));
						arrayOfByte[3] = 1;
						arrayOfByte[4] = 12;
						System.arraycopy(arrayOfByte, 0, arrayOfByte1, 0, 5);
						System.arraycopy(HexUtil.fromHex(mak.trim()), 0, arrayOfByte1, 5, 12);
						byte[] arrayOfByte2 = new byte[300];
						int len = channel.transmit(arrayOfByte1, arrayOfByte1.length, arrayOfByte2, 3000L);
						if (len > 0) {
							byte[] arrayOfByte3 = new byte[len];
							System.arraycopy(arrayOfByte2, 0, arrayOfByte3, 0, len);
							if (arrayOfByte3[len - 2] == -112 && arrayOfByte3[len - 1] == 0) {
								Log.d(tag, "succeed updating MAK");
								boolMAK = true;
							} else {
								Log.d(tag, "更新MAK失败");
								byte temp[] = new byte[2];
								temp[0] = arrayOfByte3[len - 2];
								temp[1] = arrayOfByte3[len - 1];
								broadcastError("ERROR_UPDATEWORKKEY",HexUtil.toHex(temp));
								boolMAK = false;
							}
						} else {
							Log.d(tag, "指令交互超时");
							broadcastError("ERROR_UPDATEWORKKEY","interaction timeout");
							boolMAK = false;
						}
					} else {
						byte[] arrayOfByte1 = new byte[25];
						byte[] arrayOfByte = HexUtil.fromHex(commands.getCommand("UPDATE_MAK"));
						arrayOfByte[3] = 0;
						arrayOfByte[4] = 20;
						System.arraycopy(arrayOfByte, 0, arrayOfByte1, 0, 5);
						System.arraycopy(HexUtil.fromHex(mak.trim()), 0, arrayOfByte1, 5, 20);
						byte[] arrayOfByte2 = new byte[300];
						int len = channel.transmit(arrayOfByte1, arrayOfByte1.length, arrayOfByte2, 3000L);
						if (len > 0) {
							byte[] arrayOfByte3 = new byte[len];
							System.arraycopy(arrayOfByte2, 0, arrayOfByte3, 0, len);
							if (arrayOfByte3[len - 2] == -112 && arrayOfByte3[len - 1] == 0) {
								Log.d(tag, "succeed updating MAK");
								boolMAK = true;
							} else {
								Log.d(tag, "更新MAK失败");
								byte temp[] = new byte[2];
								temp[0] = arrayOfByte3[len - 2];
								temp[1] = arrayOfByte3[len - 1];
								broadcastError("ERROR_UPDATEWORKKEY",HexUtil.toHex(temp));
								boolMAK = false;
							}
						} else {
							Log.d(tag, "指令交互超时");
							broadcastError("ERROR_UPDATEWORKKEY","interaction timeout");
							boolMAK = false;
						}
					}
				} else {
					Log.i(tag, "Failed updating mak:length error.");
					boolMAK = false;
				}
			}
		} catch (Exception localException) {
			localException.printStackTrace();
			Log.e(tag, "error occurs trying to update work keys");
			broadcastError("ERROR_UPDATEWORKKEY","execute error");
			boolMAK = false;
		}
		return new boolean[] { boolTDK, boolPIK, boolMAK };
	}
	
	/**
	 * 设备是否已连接
	 * @return true 已连接，false 未连接
	 */
	public final boolean isConnected() {
		boolean channelState = false;
		if (deviceType != 0) {
			// Bluetooth state comes only from two static flags in BluetoothState and DeviceDialog,
			// and both must be true; the device itself is not queried.
			if (deviceType == ConnectionType.BLUETOOTH) {
				if (BluetoothState.reconnectEnabled==true && DeviceDialog.connected==true) {
					channelState = true;
				}
			} else if (deviceType == ConnectionType.AUDIO && headsetPlugged == true) {
				// Audio counts as connected only when isReady set headsetPlugged and the last
				// headset-plug broadcast reports both state 1 and microphone 1.
				boolean headset_microphone = false;
				if (context != null) {
					IntentFilter intentFilter = new IntentFilter();
					intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
					// Registering a null receiver just returns the current sticky intent without
					// registering anything. If there is none, state and microphone default to 0
					// and audio reads as disconnected.
					Intent intent = context.registerReceiver(null, intentFilter);
					int state = intent != null ? intent.getExtras().getInt("state") : 0;
					int microphone = intent != null ? intent.getExtras().getInt("microphone") : 0;
					if (microphone == 1 && state == 1) {
						headset_microphone = true;
					}
				}
				if (headset_microphone)
					channelState = true;
			} else if (deviceType == ConnectionType.USB) {
				channelState = usbPowered;
			}
		}
		return channelState;
	}

	/**
	 * 断开设备连接
	 * 
	 * @return true，false 是否成功
	 */
	public final boolean disconnect() {
		boolean bResult = false;
		// Being already disconnected counts as success, so the method returns true and sends
		// nothing.
		if (!isConnected()) {
			System.out.println("当前无设备连接，无需断开");
			bResult = true;
		} else {
			if (deviceType == ConnectionType.BLUETOOTH) {
				// For Bluetooth, the DISCONN_DEVICE command goes to the device before the channel
				// closes, and its reply and length are ignored.
				byte[] respBuffer = new byte[300];
				byte[] sendBuffer = HexUtil.fromHex(commands.getCommand("DISCONN_DEVICE"));
				channel.transmit(sendBuffer, sendBuffer.length, respBuffer, 3000L);
			}
			bResult = channel.disconnect();
			// The flags are cleared only when channel.disconnect succeeds, so after a failed
			// disconnect isConnected keeps its earlier audio and USB answer.
			if(bResult)
				headsetPlugged = false;
			if(bResult)
				usbPowered = false;
		}
		return bResult;
	}
	/**
	 * 取消设备操作。当使用多线程、异步回调进行业务数据交换时，可以通过此接口中断当前交互，快速执行其他操作。
	 * @return true,false 是否成功
	 */
	public boolean cancel(){
		// Delegates straight to the channel with no connection check.
		return channel.cancel();
	}

	/**
	 * 查询设备序列号
	 * 
	 * @return 成功返回序列号，失败返回null
	 */
	public final String getDeviceSn() {
		try {
			if (!isConnected()) {
				Log.e(tag, "no connection detected，unable to get device SN");
				return null;
			}
			byte[] sendBuffer = HexUtil.fromHex(commands.getCommand("QUERY_DEVICESN"));
			byte[] respBuffer = new byte[300];
			Log.i(tag, "prepare to get device SN");
			int len = channel.transmit(sendBuffer, sendBuffer.length, respBuffer, 3000L);
			if (len > 0) {
				byte[] respData = new byte[len];
				System.arraycopy(respBuffer, 0, respData, 0, len);
				if (respData[len - 2] == (byte) 0x90 && respData[len - 1] == 0) {
					// The reply hex, without its status word, is turned back into bytes and parsed
					// as TLV with tag "06", and the data of the first element is returned as hex.
					// If parsing yields no element, indexing [0] throws, which is caught and
					// reported as execute error with a null result.
					String result = DataUtils.toHexString(respData, len - 2);
					return HexUtil.toHex(new TlvParser(new String[] { "06" })
							.parse(HexUtil.fromHex(result))[0].getData());
				}
				byte temp[] = new byte[2];
				temp[0] = respData[len - 2];
				temp[1] = respData[len - 1];
				broadcastError("ERROR_GETSN",HexUtil.toHex(temp));
			} else {
				Log.d(tag, "command interaction timeout!");
				broadcastError("ERROR_GETSN","interaction timeout");
			}
		} catch (Exception exception) {
			Log.e(tag, "error occurs trying to get device SN");
			exception.printStackTrace();
			broadcastError("ERROR_GETSN","execute error");
		}
		return null;
	}

	/**
	 * 读取设备子应用参數
	 * 
	 * @return 返回参数：成功返回子应用参數，失败返回null
	 */
	public final String getSubAppParams() {
		try {
			if (!isConnected()) {
				Log.e(tag, "no connection detected，unable to get device sub application params");
				return null;
			}
			byte[] sendBuffer = HexUtil.fromHex(commands.getCommand("QUERY_DEVICESUBAPPPARAMS"));
			Log.i(tag, "prepare to get device sub application params");
			byte[] respBuffer = new byte[300];
			int len = channel.transmit(sendBuffer, sendBuffer.length, respBuffer, 3000L);
			if (len > 0) {
				byte[] respData = new byte[len];
				System.arraycopy(respBuffer, 0, respData, 0, respData.length);
				if (respData[len - 2] == (byte) 0x90 && respData[len - 1] == 0) {
					String result = DataUtils.toHexString(respData, len - 2);
					// A successful reply with no data, such as a bare 90 00 of length 2, returns
					// "" rather than null, so null here only ever means failure.
					if (result != null && result.trim().length() != 0)
						return result;
					return "";
				}
				byte temp[] = new byte[2];
				temp[0] = respData[len - 2];
				temp[1] = respData[len - 1];
				broadcastError("ERROR_QUERYSUBAPPPARAMS",HexUtil.toHex(temp));
			} else {
				Log.d(tag, "command interaction timeout!");
				broadcastError("ERROR_QUERYSUBAPPPARAMS","interaction timeout");
			}
		} catch (Exception exception) {
			Log.e(tag,"error occurs trying to get device sub application params");
			exception.printStackTrace();
			broadcastError("ERROR_QUERYSUBAPPPARAMS","execute error");
		}
		return null;
	}

	/**
	 * 查询设备硬件序列号
	 * 
	 * @return 成功返回硬件序列号，失败返回null
	 */
	public final String getDevicePn() {
		try {
			if (!isConnected()) {
				Log.e(tag, "no connection detected，unable to get device PN");
				return null;
			}
			byte[] sendBuffer = HexUtil.fromHex(commands.getCommand("QUERY_DEVICEPN"));
			byte[] respBuffer = new byte[300];
			Log.i(tag, "prepare to get device PN");
			int nLen = channel.transmit(sendBuffer, sendBuffer.length, respBuffer, 3000L);
			if (nLen > 0) {
				byte respData[] = new byte[nLen];
				System.arraycopy(respBuffer, 0, respData, 0, respData.length);
				if (respData[nLen - 2] == -112 && respData[nLen - 1] == 0) {
					// Decoded the same way as getDeviceSn, but the first element is taken from a
					// TLV parse with tag "03".
					String result = DataUtils.toHexString(respData, nLen - 2);
					return HexUtil.toHex(new TlvParser(new String[] { "03" })
							.parse(HexUtil.fromHex(result))[0].getData());
				}
				byte temp[] = new byte[2];
				temp[0] = respData[nLen - 2];
				temp[1] = respData[nLen - 1];
				broadcastError("ERROR_QUERYDEVICEPN",HexUtil.toHex(temp));
			} else {
				Log.d(tag, "command interaction timeout!");
				broadcastError("ERROR_QUERYDEVICEPN","interaction timeout");
			}
		} catch (Exception exception) {
			Log.e(tag, "error occurs trying to get device PN");
			exception.printStackTrace();
			broadcastError("ERROR_QUERYDEVICEPN","execute error");
		}
		return null;
	}

	
}
