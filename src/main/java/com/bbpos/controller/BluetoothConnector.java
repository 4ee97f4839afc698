package com.bbpos.controller;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;

/**
 * Keeps the classic socket or GATT connection a caller hands to BBDeviceController, enters the
 * matching mode, and closes the connection when the mode is left.
 */
final class BluetoothConnector {
	private final BBDeviceController controller;
	private BluetoothSocket classicSocket;
	private BluetoothGatt leGatt;

	BluetoothConnector(Context context, BBDeviceController controller) {
		this.controller = controller;
	}

	void connect(BluetoothDevice device, BluetoothSocket socket) {
		classicSocket = socket;
		controller.onBluetoothSocket(socket);
	}

	void connect(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, GattCallbackHandler callbackHandler, Object value) {
		leGatt = gatt;
		controller.onBluetoothGatt(gatt, characteristic, callbackHandler, value);
	}

	void closeClassic() {
		if (classicSocket != null) {
			try {
				classicSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			classicSocket = null;
		}
	}

	void closeLe() {
		if (leGatt != null) {
			leGatt.disconnect();
			leGatt.close();
			leGatt = null;
		}
	}
}
