package com.bbpos.controller;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * GATT callback of a BLE reader link: every notified value of the data characteristic is put in
 * buffer, where the link's PipeStream reads it.
 */
public class GattCallbackHandler extends BluetoothGattCallback {
	public final PipeBuffer buffer = new PipeBuffer();

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		buffer.write(characteristic.getValue());
	}
}
