package com.bbpos.controller;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * GATT callback of a BLE reader link: every notified value of the data characteristic is put in
 * buffer, the link's input, which the link hands over once it is open.
 */
public class GattCallbackHandler extends BluetoothGattCallback {
	public volatile PipeBuffer buffer;

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		if (buffer != null) {
			buffer.write(characteristic.getValue());
		}
	}
}
