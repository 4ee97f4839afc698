package com.bbpos.controller;

final class BooleanTextTask implements Runnable {
	private final BBDeviceController controller;
	private final boolean value;
	private final String text;

	BooleanTextTask(BBDeviceController controller, boolean value, String text) {
		this.controller = controller;
		this.value = value;
		this.text = text;
	}

	@Override
	public final void run() {
		controller.listener.onReturnEncryptDataResult(value, text);
	}
}
