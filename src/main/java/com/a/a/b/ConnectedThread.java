package com.a.a.b;

import android.bluetooth.BluetoothSocket;

import com.lorrerex.audio.decode.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads one connected socket. It posts the device (what 4) first, then every chunk read as hex
 * (what 2, arg1 the byte count); when the link is lost it disconnects the socket.
 */
final class ConnectedThread extends Thread {
	final BluetoothSessionManager manager;
	private final BluetoothSocket socket;
	private final InputStream in;
	private final OutputStream out;

	ConnectedThread(BluetoothSessionManager manager, BluetoothSocket socket) {
		this.manager = manager;
		this.socket = socket;
		InputStream socketIn = null;
		OutputStream socketOut = null;
		try {
			socketIn = socket.getInputStream();
			socketOut = socket.getOutputStream();
		} catch (IOException e) {
			manager.logger.debug("[ConnectedThread] no streams: " + e.getMessage());
		}
		this.in = socketIn;
		this.out = socketOut;
		setName("bluetooth connected");
	}

	@Override
	public void run() {
		manager.handler.obtainMessage(4, socket.getRemoteDevice()).sendToTarget();
		byte[] buffer = new byte[1024];
		while (true) {
			try {
				int count = in.read(buffer);
				if (count < 0) {
					throw new IOException("end of stream");
				}
				if (count > 0) {
					manager.handler.obtainMessage(2, count, -1, ByteUtil.toHexString(buffer, count)).sendToTarget();
				}
			} catch (IOException e) {
				manager.logger.debug("[ConnectedThread] link lost: " + e.getMessage());
				manager.disconnectSocket(socket);
				break;
			}
		}
	}

	final void write(byte[] data) {
		try {
			out.write(data);
			out.flush();
		} catch (IOException e) {
			manager.logger.debug("[ConnectedThread] write failed: " + e.getMessage());
		}
	}
}
