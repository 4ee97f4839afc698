/*
 * A thread whose run cancels the reader held statically in AppConfig, so that cancel runs off the
 * caller's thread.
 */
package com.rennetro.pos.activity.devicecheck;

import com.rennetro.pos.AppConfig;

final class StopScanThread extends Thread {
	final DectectDeviceActivity activity;
	
	StopScanThread(DectectDeviceActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		super.run();
		AppConfig.blueVposReader.cancel();
	}
}
