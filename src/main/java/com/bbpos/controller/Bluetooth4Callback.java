package com.bbpos.controller;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * The GATT connection and data characteristic a BLE link is opened on.
 */
public class Bluetooth4Callback {
	public final BluetoothGatt gatt;
	public final BluetoothGattCharacteristic characteristic;
	public final GattCallbackHandler handler;

	public Bluetooth4Callback(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, GattCallbackHandler handler) {
		this.gatt = gatt;
		this.characteristic = characteristic;
		this.handler = handler;
	}
}
