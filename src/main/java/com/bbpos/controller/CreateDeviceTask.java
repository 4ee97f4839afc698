package com.bbpos.controller;

import com.bbpos.connection.WisePadController;

/**
 * Posted by waitForDevice: builds the device on the handler's thread, whose Looper
 * WisePadController's own handler needs. The device reports to the controller's listener.
 */
final class CreateDeviceTask implements Runnable {
	private final BBDeviceController controller;

	CreateDeviceTask(BBDeviceController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		BBDeviceController.device = WisePadController.getInstance(controller.context, controller.listener);
	}
}
