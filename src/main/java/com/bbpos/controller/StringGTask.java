package com.bbpos.controller;

final class StringGTask implements Runnable {
	private final BBDeviceController controller;
	private final String value;

	StringGTask(BBDeviceController controller, String value) {
		this.controller = controller;
		this.value = value;
	}

	@Override
	public final void run() {
		controller.listener.onReturnEvents(value);
	}
}
