package com.bbpos.controller;

final class BooleanTextAltTask implements Runnable {
	private final BBDeviceController controller;
	private final boolean value;
	private final String text;

	BooleanTextAltTask(BBDeviceController controller, boolean value, String text) {
		this.controller = controller;
		this.value = value;
		this.text = text;
	}

	@Override
	public final void run() {
		controller.listener.onReturnLogResult(value, text);
	}
}
