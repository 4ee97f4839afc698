/*
 * Runs AppConfig.vposController.cancelLastCommand() on a worker thread. super.run() does nothing
 * here, since the thread was built without a Runnable.
 */
package com.rennetro.pos.activity.devicecheck;

import com.rennetro.pos.AppConfig;
import com.zalratec.command.CommandResult;

final class ClearCacheThread extends Thread {
	final DectectDeviceActivity activity;
	
	ClearCacheThread(DectectDeviceActivity activity) {
		super();
		this.activity = activity;
	}
	
	@SuppressWarnings("unused")
	@Override
	public final void run() {
		super.run();
		CommandResult pinpadResult = new CommandResult();
		pinpadResult = AppConfig.vposController.cancelLastCommand();
	}
}
