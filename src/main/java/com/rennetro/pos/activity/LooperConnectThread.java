/*
 * Initialises the device at deviceAddress through AppConfig.whtyDevice on this thread and stores
 * the result in AppConfig.tyConnected. Looper.prepare() first gives the thread a looper.
 */
package com.rennetro.pos.activity;

import android.os.Looper;
import com.rennetro.pos.AppConfig;

// 线程
final class LooperConnectThread extends Thread {
	final GetDeviceIdActivity activity;

	private final String deviceAddress;

	LooperConnectThread(GetDeviceIdActivity activity, String deviceAddress) {
		this.activity = activity;
		this.deviceAddress = deviceAddress;
	}

	@Override
	public final void run() {
		Looper.prepare();
		AppConfig.tyConnected = AppConfig.whtyDevice
				.initDevice(LooperConnectThread.this.deviceAddress);
	}
}
