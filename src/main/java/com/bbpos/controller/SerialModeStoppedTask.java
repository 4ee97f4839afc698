package com.bbpos.controller;

final class SerialModeStoppedTask implements Runnable {
	private final BBDeviceController controller;

	SerialModeStoppedTask(BBDeviceController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		controller.listener.onSerialDisconnected();
	}
}
