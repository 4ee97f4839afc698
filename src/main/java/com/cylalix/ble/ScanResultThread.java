/*
 * Records one scanned device in DeviceRegistry, then copies the registry's device list into the
 * shared BleDevice.session, using one thread per scan result.
 */
package com.cylalix.ble;

import android.bluetooth.BluetoothDevice;

import com.cylalix.ble.util.DeviceRegistry;

/**
 * 扫描返回处理线程
 */
final class ScanResultThread extends Thread {

	final BluetoothDevice device;
	final BleScanCallback callback;

	/**
	 * @param callback BLE扫描结果回调
	 * @param device 蓝牙device
	 */
	ScanResultThread(BleScanCallback callback, BluetoothDevice device) {
		this.callback = callback;
		this.device = device;
	}

	@Override
	public final void run() {
		// BleDevice.session must already exist; resetAdapter creates it.
		DeviceRegistry.addDevice(device);
		BleDevice.session.updateDevices(DeviceRegistry.getDevices());
	}
}
