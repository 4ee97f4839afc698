package com.rennetro.pos.activity;

import com.rennetro.pos.AppConfig;

// 线程
final class DeviceAddressSetThread extends Thread {
	final GetDeviceIdActivity activity;

	private final String deviceAddress;

	DeviceAddressSetThread(GetDeviceIdActivity activity,String deviceAddress) {
		this.activity = activity;
		this.deviceAddress = deviceAddress;
	}

	@Override
	public final void run() {
		// Stores the address in jhlDeviceAddress before connecting, on this worker thread rather than
		// the UI thread.
		AppConfig.jhlDeviceAddress = deviceAddress;
		AppConfig.bluetoothManager.connect(deviceAddress);
	}
}
