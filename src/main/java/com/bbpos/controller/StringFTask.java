package com.bbpos.controller;

final class StringFTask implements Runnable {
	private final BBDeviceController controller;
	private final String value;

	StringFTask(BBDeviceController controller, String value) {
		this.controller = controller;
		this.value = value;
	}

	@Override
	public final void run() {
		controller.listener.onReturnSerial(value);
	}
}
