package com.rennetro.pos.activity;

import com.rennetro.pos.AppConfig;

final class BluetoothStopThread extends Thread {
	final GetDeviceIdActivity activity;

	BluetoothStopThread(GetDeviceIdActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		super.run();
		// blueVposReader.cancel runs on this thread instead of the caller's thread.
		AppConfig.blueVposReader.cancel();
	}
}
