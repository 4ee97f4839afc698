package com.a.a.b;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

/**
 * Connects to a reader over SPP. A connected socket goes to the manager's onConnected; a failure
 * is reported as the connection state false.
 */
final class ClientSocketThread extends Thread {
	final BluetoothSessionManager manager;
	private final BluetoothDevice device;

	ClientSocketThread(BluetoothSessionManager manager, BluetoothDevice device) {
		this.manager = manager;
		this.device = device;
		setName("bluetooth connect");
	}

	@Override
	public void run() {
		BluetoothSocket socket = null;
		try {
			manager.adapter.cancelDiscovery();
			socket = device.createRfcommSocketToServiceRecord(BluetoothSessionManager.SERIAL_PORT_UUID);
			socket.connect();
		} catch (IOException e) {
			manager.logger.debug("[ClientSocketThread] connect failed: " + e.getMessage());
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException closeError) {
					manager.logger.debug("[ClientSocketThread] close failed: " + closeError.getMessage());
				}
			}
			manager.connectFailed();
			return;
		}
		manager.onConnected(socket);
	}
}
