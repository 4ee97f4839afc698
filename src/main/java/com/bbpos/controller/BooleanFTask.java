package com.bbpos.controller;

final class BooleanFTask implements Runnable {
	private final BBDeviceController controller;
	private final boolean value;

	BooleanFTask(BBDeviceController controller, boolean value) {
		this.controller = controller;
		this.value = value;
	}

	@Override
	public final void run() {
		controller.listener.onReturnPrintResult(value);
	}
}
