package com.bbpos.controller;

final class BooleanDTask implements Runnable {
	private final BBDeviceController controller;
	private final boolean value;

	BooleanDTask(BBDeviceController controller, boolean value) {
		this.controller = controller;
		this.value = value;
	}

	@Override
	public final void run() {
		controller.listener.onReturnPrintResult(value);
	}
}
