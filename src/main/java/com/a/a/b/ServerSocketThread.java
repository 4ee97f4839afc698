package com.a.a.b;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

/**
 * Listens for SPP connections from readers and hands each accepted socket to the manager, until
 * cancelled.
 */
final class ServerSocketThread extends Thread {
	final BluetoothSessionManager manager;
	private volatile BluetoothServerSocket serverSocket;
	private volatile boolean running = true;

	ServerSocketThread(BluetoothSessionManager manager) {
		this.manager = manager;
		setName("bluetooth server");
	}

	@Override
	public void run() {
		try {
			serverSocket = manager.adapter.listenUsingRfcommWithServiceRecord("SerialChannel",
					BluetoothSessionManager.SERIAL_PORT_UUID);
		} catch (IOException e) {
			manager.logger.debug("[ServerSocketThread] listen failed: " + e.getMessage());
			return;
		}
		while (running) {
			try {
				BluetoothSocket socket = serverSocket.accept();
				manager.onConnected(socket);
			} catch (IOException e) {
				manager.logger.debug("[ServerSocketThread] accept ended: " + e.getMessage());
				break;
			}
		}
		try {
			serverSocket.close();
		} catch (IOException e) {
			manager.logger.debug("[ServerSocketThread] close failed: " + e.getMessage());
		}
	}

	final void cancel() {
		running = false;
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				manager.logger.debug("[ServerSocketThread] close failed: " + e.getMessage());
			}
		}
	}
}
