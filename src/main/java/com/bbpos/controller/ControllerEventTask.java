package com.bbpos.controller;

import com.bbpos.connection.BatteryStatus;

final class ControllerEventTask implements Runnable {
	private final BBDeviceController controller;
	private final BatteryStatus status;

	ControllerEventTask(BBDeviceController controller, BatteryStatus status) {
		this.controller = controller;
		this.status = status;
	}

	@Override
	public final void run() {
		controller.listener.onBatteryLow(status);
	}
}
