package com.rennetro.pos.activity;

import com.rennetro.pos.AppConfig;

/**
 * Submits the given device ID through AppConfig.blueVposReader on its own thread.
 */
final class DeviceIdSubmitThread extends Thread {
	
	final GetDeviceIdActivity activity;
	private final String deviceId;
	
	DeviceIdSubmitThread(GetDeviceIdActivity activity, String deviceId) {
		this.activity = activity;
		this.deviceId = deviceId;
	}
	
	@Override
	public final void run() {
		AppConfig.blueVposReader.openDevice(deviceId);
	}

}
