package com.bbpos.controller;

final class BooleanETask implements Runnable {
	private final BBDeviceController controller;
	private final boolean value;

	BooleanETask(BBDeviceController controller, boolean value) {
		this.controller = controller;
		this.value = value;
	}

	@Override
	public final void run() {
		controller.listener.onReturnOnlineFlagResult(value);
	}
}
