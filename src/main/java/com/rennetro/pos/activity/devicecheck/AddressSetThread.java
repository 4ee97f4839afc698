/*
 * Stores a device address in the shared AppConfig and connects to it on a worker thread, leaving
 * the result of initDevice in AppConfig.tyConnected.
 */
package com.rennetro.pos.activity.devicecheck;

import android.os.Looper;

import com.rennetro.pos.AppConfig;

final class AddressSetThread extends Thread {
	final DectectDeviceActivity activity;
	private final String value;
	
	AddressSetThread(DectectDeviceActivity activity, String address) {
		super();
		this.activity = activity;
		this.value = address;
	}
	
	@Override
	public final void run() {
		Looper.prepare();
		System.out.println("address address address" + value);
		// Cleared first so the flag reads false for as long as initDevice runs.
		AppConfig.tyConnected = false;
		AppConfig.tyDeviceAddress = value;
		AppConfig.tyConnected = AppConfig.whtyDevice.initDevice(value);
	}
}
