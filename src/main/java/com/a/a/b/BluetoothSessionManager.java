package com.a.a.b;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lormeza.util.Logger;
import com.lorrerex.audio.decode.ByteUtil;

import java.util.UUID;

public class BluetoothSessionManager {

	/**
	 * Standard Bluetooth Serial Port Profile UUID.
	 */
	static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	ServerSocketThread mServerSocketThread;
	Logger logger = Logger.getLogger(BluetoothSessionManager.class);
	SocketStore socketStore = null;
	final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	final Handler handler;
	final Context context;

	public BluetoothSessionManager(Context context, Handler handler) {
		this.handler = handler;
		this.context = context;
	}

	/**
	 * Repeated calls keep the existing server thread, so only one runs at a time.
	 */
	public final synchronized void startSession() {
		logger.debug("[startSession] ServerSocketThread start...");
		if (mServerSocketThread == null) {
			logger.debug("[startSession] mServerSocketThread is dead");
			mServerSocketThread = new ServerSocketThread(BluetoothSessionManager.this);
			mServerSocketThread.start();
		} else {
			logger.debug("[startSession] mServerSocketThread is alive : " + BluetoothSessionManager.this);
		}
		socketStore = SocketStore.getInstance();
	}

	/**
	 * Returns right away. A successful connection arrives later through onConnected.
	 */
	public final synchronized void connectTo(BluetoothDevice device) {
		logger.debug("[connectTo] ClientSocketThread start...");
		BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
		if (!mAdapter.isEnabled()) {
			mAdapter.enable();
		}
		ClientSocketThread conThread = new ClientSocketThread(BluetoothSessionManager.this, device);
		conThread.start();
	}

	public final synchronized void onConnected(BluetoothSocket socket) {
		logger.debug("[connected]");
		// Handler messages use what 5 with key "toast" and what 6 with key
		// "REQUEST_COMMAND_STATE". The receiving handler tells them apart by these.
		showToast(socket.getRemoteDevice().getName() + " has connected.");
		notifyCommandState(true);
		ConnectedThread mConnectedThread = new ConnectedThread(BluetoothSessionManager.this, socket);
		// The thread is registered before it starts, so writes issued right away can find this
		// socket's thread.
		socketStore.add(socket, mConnectedThread);
		logger.debug("[connected] connectedThread hashcode = " + mConnectedThread.toString());
		mConnectedThread.start();
	}

	public final void writeToAllDevices(byte[] data) {
		logger.debug("writeToAllDevices start...");
		ConnectedThread thread;
		logger.debug("bluetooth send " + ByteUtil.toHexString(data, data.length));
		// Locking per socket lets disconnectSocket run between devices but not in the middle of
		// one device's write. Sockets the store reports closed are skipped, not removed.
		for (BluetoothSocket socket : socketStore.getSockets()) {
			synchronized (this) {
				logger.debug("writeToDevice start...");
				thread = socketStore.getThread(socket);
				logger.debug("[writeToDevice] connectedThread hashcode = " + thread.toString());
				if (socketStore.isAlive(socket)) {
					logger.debug("[writeToDevice] The socket is alived.");
					thread.write(data);
				} else {
					logger.debug("[writeToDevice] The socket has been closed.");
				}
				long current = System.currentTimeMillis();
				logger.debug("[writeToAllDevices] currentTimeMillis: " + current);
			}
		}
	}

	/**
	 * A connect attempt failed: reported as the connection state false.
	 */
	final void connectFailed() {
		notifyCommandState(false);
	}

	private void showToast(String string) {
		Message msg = handler.obtainMessage(5);
		Bundle bundle = new Bundle();
		bundle.putString("toast", string);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	private void notifyCommandState(boolean state) {
		Message msg = handler.obtainMessage(6);
		Bundle bundle = new Bundle();
		bundle.putBoolean("REQUEST_COMMAND_STATE", state);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	/**
	 * Not synchronized, unlike the other session methods.
	 */
	public final void disconnectServerSocket() {
		logger.debug("[disconnectServerSocket] ----------------");
		if (mServerSocketThread != null) {
			mServerSocketThread.cancel();
			mServerSocketThread = null;
			logger.debug("[disconnectServerSocket] NULL mServerSocketThread");
		}
	}

	public final synchronized void disconnectSocket(BluetoothSocket socket) {
		logger.debug("[disconnectSocket] ------------------" + socket.toString() + " ; device name is " + socket.getRemoteDevice().getName());

		// The false command state is sent only for a socket the store still reports alive.
		if (!socketStore.isAlive(socket)) {
			logger.debug("[disconnectSocket] mSocketConfig doesn't contain the socket: " + socket.toString() + " ; device name is " + socket.getRemoteDevice().getName());
		} else {
			notifyCommandState(false);
			socketStore.remove(socket);
		}
	}
}
