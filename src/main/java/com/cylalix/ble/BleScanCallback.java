/*
 * Receives each BLE scan result and hands it to a new ScanResultThread, so the device is recorded
 * off the thread that delivered the result.
 */
package com.cylalix.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * BLE扫描callback
 *
 */
final class BleScanCallback implements BluetoothAdapter.LeScanCallback {

	final BleDevice owner;

	/**
	 * 构造方法
	 * @param owner
	 */
	BleScanCallback(BleDevice owner) {
		this.owner = owner;
	}

	@Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		new ScanResultThread(this, device).start();
    }
}
