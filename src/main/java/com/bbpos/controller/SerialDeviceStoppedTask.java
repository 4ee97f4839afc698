package com.bbpos.controller;

final class SerialDeviceStoppedTask implements Runnable {
	private final BBDeviceController controller;

	SerialDeviceStoppedTask(BBDeviceController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		controller.listener.onSerialDisconnected();
	}
}
