package com.rennetro.pos.activity;

import com.rennetro.pos.AppConfig;

/**
 * Runs AppConfig.blueVposReader.cancel() on its own thread, off the UI thread.
 */
final class DeviceIdRefreshThread extends Thread {
	
	final GetDeviceIdActivity activity;
	
	DeviceIdRefreshThread(GetDeviceIdActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		super.run();
		AppConfig.blueVposReader.cancel();
	}
}
