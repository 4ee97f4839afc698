package com.bbpos.controller;

final class StringDTask implements Runnable {
	private final BBDeviceController controller;
	private final String value;

	StringDTask(BBDeviceController controller, String value) {
		this.controller = controller;
		this.value = value;
	}

	@Override
	public final void run() {
		controller.listener.onReturnEvents(value);
	}
}
