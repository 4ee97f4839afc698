package com.bbpos.controller;

final class BooleanAltTask implements Runnable {
	private final BBDeviceController controller;
	private final boolean value;

	BooleanAltTask(BBDeviceController controller, boolean value) {
		this.controller = controller;
		this.value = value;
	}

	@Override
	public final void run() {
		controller.listener.onReturnLidStatus(value);
	}
}
