/*
 * Manages one RFCOMM serial link to a remote Bluetooth device behind the channel interface.
 * setPath picks the target, and read then connects on demand through openDevice. openDevice starts
 * a ConnectThread and polls the shared state field until a thread hands a socket to onConnected,
 * which starts a ConnectedThread. Incoming frames go into dataQueue under queueLock and leave
 * through takeData. Every transition goes through setState so that it is reported, and init and
 * release register and remove the broadcast receiver.
 */
package zenmeza.qpos.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import zenmeza.qpos.log.Logger;
import zenmeza.qpos.packet.AbstractChannel;
import zenmeza.qpos.packet.ResponseListener;
import zenmeza.qpos.packet.ResponseUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

/**
 * Bluetooth device implementation.
 */
public final class BluetoothTransport extends AbstractChannel {

	private BluetoothTransport() {}
	
	/**唯一标识*/
	static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	/**数据队列同步锁*/
	final static byte[] queueLock = new byte[0];

	/**
	 * Upper bound on openDevice's polling passes; running out of passes closes the link and yields
	 * 8451.
	 */
	private int retryCount = 200;// 重复连接次数
	/**蓝牙实例*/
	private static BluetoothTransport instance = null;
	/**蓝牙适配器*/
	static BluetoothAdapter adapter;

	/**蓝牙地址；*/
	private StringBuilder address = new StringBuilder();

	/**蓝牙事件监听实例*/
	private BroadcastReceiver receiver = new BluetoothEventReceiver(this);
	
	/**是否启用 accept 模式*/
	private boolean acceptEnabled = false;

	/**蓝牙状态标志：8192 无连接，8193 监听，8194 连接中，8195 已连接，8196 连接失败或断开*/
	int state = 8192;

	/**上下文*/
	Context context;

	/**数据队列*/
	Queue dataQueue = new LinkedList();

	/**打开连接线程*/
	ConnectThread connectThread;
	
	/**接受连接线程*/
	private AcceptThread acceptThread;
	
	/**蓝牙数据交互线程*/
	private ConnectedThread connectedThread;

	
	/**
	 * 连接建立后启动数据交互线程。
	 */
	synchronized void onConnected(BluetoothSocket socket, BluetoothDevice device) {
		Logger.log("BT connected to: " + device.getAddress());
		// The connect, data and accept threads are cancelled first, so only one socket is serviced
		// at a time. The state becomes 8195 before the reader starts.
		cancelConnectThread();
		cancelConnectedThread();
		cancelAcceptThread();
		setState(8195);
		connectedThread = new ConnectedThread(this, socket);
		connectedThread.start();

	}
	/**
	 * 获取可用的蓝牙适配器对象。
	 * @return 蓝牙通道实例对象。
	 */
	public synchronized static BluetoothTransport getInstance() {
		// The singleton and the static adapter are set only when the platform has a default
		// adapter; without one, this returns null on every call.
		if (null == instance && null != (adapter = BluetoothAdapter.getDefaultAdapter()))
			instance = new BluetoothTransport();
		return instance;
	}

	/**
	 * 开始监听客户端的连接
	 */
	final synchronized void startListening() {// 该函数在断开连接时调用
		Logger.log("BT startAcceptListen is:" + acceptEnabled );
		// Does nothing unless accept mode is on. Otherwise it drops any outgoing or active link
		// and starts one AcceptThread, keeping one that already exists.
		if (acceptEnabled) {
			cancelConnectThread();
			cancelConnectedThread();
			setState(8193);
			if (null == acceptThread) {
				acceptThread = new AcceptThread(this);
				acceptThread.start();
			}
		}
	}
	/**
	 * 建立一个连接到远程设备
	 * 
	 * @param address
	 *            要连接的蓝牙地址
	 */
	private synchronized int connectTo(String address) {
		Logger.log("BT connecting to: " + address);
		int result = 8448;
		// Result codes: 8448 for a malformed address, 8449 when no device object comes back, and
		// 8194 once a ConnectThread has started.
		if (BluetoothAdapter.checkBluetoothAddress(address)) {
			BluetoothDevice device = adapter.getRemoteDevice(address);
			if (null == device) {
				result = 8449;
			} else {
				// 取消任何线程尝试建立连接
				if (8194 == state)
					cancelConnectThread();
				cancelConnectedThread();
				// The thread starts before the state becomes 8194. Its final check synchronizes on
				// this object, so it cannot read the state until this method returns.
				connectThread = new ConnectThread(this, device);
				connectThread.start();
				setState(8194);
				result = 8194;
			}
		}
		return result;
	}

	/**
	 * Each cancel helper closes its thread's socket, which unblocks that thread's pending call,
	 * and drops the reference so a repeat call does nothing.
	 */
	private void cancelConnectThread() {
		if (null != connectThread) {
			connectThread.cancel();
			connectThread = null;
		}
	}

	private void cancelConnectedThread() {
		if (null != connectedThread) {
			connectedThread.cancel();
			connectedThread = null;
		}
	}

	private void cancelAcceptThread() {
		if (null != acceptThread) {
			acceptThread.cancel();
			acceptThread = null;
		}
	}
	
	/**
	 * 设置蓝牙状态。
	 * @param state 状态。
	 */
	final synchronized void  setState( int state) {
		Logger.log("before:" + this.state + "~after:" + state);
		this.state = state;
		// Every state change is pushed as event 3073 with the new state as its value.
		reportEvent(3073,Integer.valueOf(state));
	}

	/**
	 * 清空数据队列。
	 */
	final void clearQueue() {
		synchronized (queueLock) {
			dataQueue.clear();
		}
	}

	@Override
	protected int openDevice() {
		int result =  8195;
		// When already connected, returns 8195 at once. Otherwise, while connecting, it polls
		// until the state becomes 8195 (success) or leaves 8194 (8196). It also stops, closing the
		// link, when waitAndCheck(100) returns false (8450) or the passes run out (8451). Any
		// other code from connectTo is returned unchanged.
		if (8195 != state) {
			Logger.log("连接的蓝牙地址："+address.toString());
			result = connectTo(address.toString());
			if (8194 == result) {
				for (int count = 0; count < retryCount; count++) {
					Logger.log("BT STATE_CONNECTING");
					if (8195 == state) {
						result = 8195;
						break;
					}
					if (8195 != state
							&& 8194 != state) {
						result = 8196;
						break;
					}
					if (!waitAndCheck(100)) {
						close();
						result = 8450;
						break;
					}
					if (count + 1 == retryCount) {
						close();
						result = 8451;
						break;
					}
				}
			}
		}
		return result;
	}


	/**
	 * 关闭连接。
	 */
	@Override
	public synchronized void close() {
		Logger.log("stop all Thread");
		cancelConnectThread();
		cancelConnectedThread();
		cancelAcceptThread();
		clearQueue();
		stopScan();
		// Threads are told to stop, queued frames are dropped and discovery is halted before 8192
		// is reported.
		setState(8192);
	}

	@Override
	public void destroy() {
		super.destroy();
		// Clearing the statics lets the next getInstance build a fresh instance and fetch the
		// adapter again.
		adapter = null;
		instance = null;
	}

	/**
	 * release蓝牙下代码。
	 */
	@Override
	public void release() {
		if (context != null) {
			try {
				// Unregistering throws if the receiver is not registered; the exception is logged
				// so that release still completes.
				context.unregisterReceiver( receiver);
			} catch (Exception e) {
				Logger.log("蓝牙注销广播异常！");
			}
		}
		context = null;
		super.release();
	}

	/**
	 * 注册蓝牙事件。
	 */
	@Override
	public boolean init(Context context, ResponseListener listener) {
		boolean state = false;
		super.init(context, listener);
		if (context != null) {
			// Unregisters from the previous context first, so the receiver is not left registered
			// on two contexts.
			if (this.context != null) {
				try {
					this.context.unregisterReceiver( receiver);
				} catch (Exception e) {
					Logger.log("蓝牙注销广播崩溃");
				}
			}
			this.context = context;
			// 注册广播事件。
			try {
				IntentFilter filter = new IntentFilter();
				filter.addAction(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED);
				filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
				filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
				filter.addAction(BluetoothDevice.ACTION_FOUND);
				filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
				filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
				filter.setPriority(1000);
				this.context.registerReceiver( receiver, filter);
				state = true;
				// Reports the current power state at once, using the codes the receiver sends for
				// STATE_ON and STATE_OFF.
				if (adapter.isEnabled()) {
					reportEvent(3073, Integer.valueOf(7937));
				} else {
					reportEvent(3073,Integer.valueOf(7939));
				}
			} catch (Exception e) {
				Logger.log("蓝牙注册广播异常！");
			}
		}
		// True only when registration succeeded; a null context still runs super.init but returns
		// false.
		return state;
	}

	/**
	 * 设置目标蓝牙地址。
	 */
	@Override
	public boolean setPath(String path) {
		// Changing the target closes any current link first, so the next read connects to the new
		// address.
		close();
		if (address.length() != 0) {
			address.setLength(0);
		}
		address.append(path);
		Logger.log("设置的蓝牙地址："+address.toString());
		return true;
	}
	/**
	 * 写指令。
	 * 
	 * */
	@Override
	public int read(byte[] cmd, int cmdLength, int offset, boolean isfinal) {
		int result;
		ConnectedThread r;
		openDevice();
		// The state check and the thread reference are taken under the lock, but the write runs
		// outside it. cmdLength is passed on as the expected response length.
		synchronized (this) {
			if (state != 8195) {
				Logger.log("Write to NOT connected BT, ignored");
				return 8196;
			}
			r = connectedThread;
		}
		result = r.write(cmd, cmdLength);
		return result;
	}

	/**
	 * take 蓝牙数据。
	 */
	@Override
	public byte[] takeData() {
		byte[] data = null;
		// When not connected, returns the bytes of 9988 rather than null. Otherwise it returns the
		// oldest frame, or null if none has arrived.
		if (8195 != state) {
			Logger.log("Bluetooth DISCONNECT!");
			data = ResponseUtil.intToBytes(9988);
		} else {
			synchronized (queueLock) {
				if (dataQueue.size() > 0)
					data = (byte[]) dataQueue.poll();
			}
		}
		return data;
	}

	/**
	 * 蓝牙状态值。
	 */
	@Override
	public int getBufferSize() {
		// Returns the connection state; ConnectThread reads it to check for 8194.
		return state;
	}

	/**
	 * 扫描设备--开始搜索。
	 */
	@Override
	public boolean startScan() {
		boolean state = true;
		if (!adapter.isEnabled()) {
			state = false;
		} else {
			// A discovery already running is cancelled first, so the scan restarts.
			if (adapter.isDiscovering()) {
				adapter.cancelDiscovery();
			}
			state = adapter.startDiscovery();
		}
		return state;
	}

	/**
	 * 是否处于扫描。
	 */
	@Override
	public boolean isScanning() {
		if (!adapter.isEnabled()) {
			return false;
		} else {
			
			return adapter.isDiscovering();
		}
	}

	/**
	 * 已绑定列表。
	 */
	@Override
	public ArrayList getBondedDevices() {
		ArrayList pairedDeviceList = new ArrayList();
		if (!adapter.isEnabled()) {
			return pairedDeviceList;
		}
		// Get a set of currently paired devices
		Set<BluetoothDevice> pairedDevices = adapter
				.getBondedDevices();

		// If there are paired devices, add each one to the list
		if (pairedDevices != null) {
			for (Iterator<BluetoothDevice> iterator = pairedDevices.iterator(); iterator
					.hasNext();) {
				BluetoothDevice device = (BluetoothDevice) iterator.next();
				DeviceInfo deviceInfo = new DeviceInfo(device.getName(),
						device.getAddress(), device.getBondState(), 0);
				pairedDeviceList.add(deviceInfo);
			}
		}
		return pairedDeviceList;
	}

	/**
	 * 取消扫描。
	 */
	@Override
	public boolean stopScan() {
		if (!adapter.isEnabled()) {
			return false;
		} else {
			// True when no discovery is running; false when the adapter is off.
			return (adapter.isDiscovering()) ? adapter.cancelDiscovery() : true ;
		}
	}

}
