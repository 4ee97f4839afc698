package com.bbpos.controller;

final class StringHTask implements Runnable {
	private final BBDeviceController controller;
	private final String value;

	StringHTask(BBDeviceController controller, String value) {
		this.controller = controller;
		this.value = value;
	}

	@Override
	public final void run() {
		controller.listener.onReturnSerial(value);
	}
}
