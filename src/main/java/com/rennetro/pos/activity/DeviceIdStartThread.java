package com.rennetro.pos.activity;

import com.rennetro.pos.AppConfig;

/**
 * Cancels AppConfig.vposController's last command on its own thread, off the UI thread.
 */
final class DeviceIdStartThread extends Thread {
	
	final GetDeviceIdActivity activity;
	
	DeviceIdStartThread(GetDeviceIdActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		super.run();
		new com.zalratec.command.CommandResult();
		AppConfig.vposController.cancelLastCommand();
	}
}
