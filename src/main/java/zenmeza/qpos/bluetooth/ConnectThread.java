package zenmeza.qpos.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import zenmeza.qpos.log.Logger;

import java.io.IOException;

/**
 * This thread runs while attempting to make an outgoing connection with a
 * device. It runs straight through; the connection either succeeds or fails.
 */
final class ConnectThread extends Thread {
	

	private final BluetoothSocket socket;
	private final BluetoothDevice device;
	final BluetoothTransport owner;
	public ConnectThread(BluetoothTransport bluetoothTransport,
			BluetoothDevice device) {
		super();
		owner = bluetoothTransport;
		Logger.log("Connect create");
		this.device = device;
		BluetoothSocket tmp = null;
		// Get a BluetoothSocket for a connection with the
		// given BluetoothDevice
		try {
			DebugFlags.isDebugEnabled();
			// Uses an insecure RFCOMM socket to the SPP UUID, matching AcceptThread.
			tmp = device
					.createInsecureRfcommSocketToServiceRecord(BluetoothTransport.sppUuid);
		} catch (IOException e) {
			Logger.log("Connect sockets not created");
		}
		socket = tmp;
	}

	public void cancel() {
		Logger.log("cancel ConnectThread");
		try {
			socket.close();
		} catch (IOException e) {
			Logger.log("Connect socket disconnect failed");
		}
	}

	@Override
	public void run() {
		Logger.log("Connect BEGIN");
		// Always cancel discovery because it will slow down a connection
		BluetoothTransport.adapter.cancelDiscovery();

		// Make a connection to the BluetoothSocket
		try {
			// This is a blocking call and will only return on a
			// successful connection or an exception
			socket.connect();
		} catch (IOException e) {
			// Close the socket
			owner.setState(8196);
			Logger.log("Connection Failed is:Connect socket failed");

			try {
				socket.close();
			} catch (IOException e2) {
				Logger.log("Could not close unwanted Socket");
			}
			// The state is set to 8196 before startListening, which may switch it to 8193.
			owner.startListening();
		}

		synchronized (owner) {
			// The socket is handed over only if the state is still 8194. After a failure, cancel
			// or close, the state differs and the socket is not used.
			if (8194 == owner.getBufferSize()) {
				// Cleared first so that onConnected's cancelConnectThread does not close the
				// socket being handed over.
				owner.connectThread = null;
				// Start the connected thread
				owner.onConnected(socket, device);
			}
		}
	}

}
