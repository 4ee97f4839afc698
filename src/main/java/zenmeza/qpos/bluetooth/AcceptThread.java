package zenmeza.qpos.bluetooth;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import zenmeza.qpos.log.Logger;

import java.io.IOException;

final class AcceptThread extends Thread {
	private final BluetoothServerSocket serverSocket;
	final BluetoothTransport owner;
	public AcceptThread(BluetoothTransport bluetoothTransport) {
		super();
		owner = bluetoothTransport;
		// Create a new listening server socket
		BluetoothServerSocket tmp = null;
		Logger.log("Accept create");
		try {
			DebugFlags.isDebugEnabled();
			// Listens on an insecure RFCOMM socket with the SPP UUID. On IOException serverSocket
			// stays null.
			tmp = BluetoothTransport.adapter
					.listenUsingInsecureRfcommWithServiceRecord(
							"BluetoothMode", BluetoothTransport.sppUuid);
		} catch (IOException e) {
			Logger.log("Accept not created");
		}
		serverSocket = tmp;
	}

	public void cancel() {
		Logger.log("cancel AcceptThread");
		try {
			serverSocket.close();
		} catch (IOException e) {
			Logger.log("close() of server failed");
		}
	}

	@Override
	public void run() {
		Logger.log("Accept BEGIN");
		// The loop ends once the state is 8195 or when accept throws, including after cancel
		// closes the server socket.
		BluetoothSocket socket;
		// Listen to the server socket if we're not connected
		while (owner.state != 8195) {
			try {
				// This is a blocking call and will only return on a
				// successful connection or an exception

				socket = serverSocket.accept();
			} catch (IOException e) {
				Logger.log("accept() failed");
				break;
			}

			// If a connection was accepted
			if (socket != null) {
				// The state check and handover happen under the owner lock, so the state cannot
				// change between them.
				synchronized (owner) {
					// 8193 falls through, so listening, connecting or failed states all take the
					// socket. In 8192 or 8195 it is closed.
					switch (owner.state) {
					case 8193:
						
					case 8194:
					case 8196:
						owner.onConnected(socket, socket.getRemoteDevice());
						break;
					case 8192:						
					case 8195:
						try {
							socket.close();
						} catch (IOException e) {
							Logger.log("Could not close unwanted ServerSocket");
						}
						break;

					}
				}
			}
		}
		Logger.log("END AcceptThread");

	}
}
