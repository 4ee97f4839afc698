package com.bbpos.controller;

final class StringCTask implements Runnable {
	private final BBDeviceController controller;
	private final String value;

	StringCTask(BBDeviceController controller, String value) {
		this.controller = controller;
		this.value = value;
	}

	@Override
	public final void run() {
		controller.listener.onReturnLog(value);
	}
}
