/*
 * Calls AppConfig.vposController.cancelLastCommand() when run, so a caller can cancel the reader's
 * last command off its own thread by starting this one.
 */
package com.rennetro.pos.activity;

import com.rennetro.pos.AppConfig;
import com.zalratec.command.CommandResult;

final class BluetoothReleaseThread extends Thread {
	final GetDeviceIdActivity activity;

	BluetoothReleaseThread(GetDeviceIdActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		super.run();
		new CommandResult();
		AppConfig.vposController.cancelLastCommand();
	}
}
