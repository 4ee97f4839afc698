package com.bbpos.controller;

final class BooleanTask implements Runnable {
	private final BBDeviceController controller;
	private final boolean value;

	BooleanTask(BBDeviceController controller, boolean value) {
		this.controller = controller;
		this.value = value;
	}

	@Override
	public final void run() {
		controller.listener.onReturnCancelCheckCardResult(value);
	}
}
