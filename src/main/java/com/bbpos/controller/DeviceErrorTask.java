package com.bbpos.controller;

import com.bbpos.connection.DisplayMessage;

final class DeviceErrorTask implements Runnable {
	private final BBDeviceController controller;
	private final DisplayMessage message;

	DeviceErrorTask(BBDeviceController controller, DisplayMessage message) {
		this.controller = controller;
		this.message = message;
	}

	@Override
	public final void run() {
		controller.listener.onRequestDisplayText(message);
	}
}
