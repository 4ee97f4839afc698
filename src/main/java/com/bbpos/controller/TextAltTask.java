package com.bbpos.controller;

final class TextAltTask implements Runnable {
	private final BBDeviceController controller;
	private final String text;

	TextAltTask(BBDeviceController controller, String text) {
		this.controller = controller;
		this.text = text;
	}

	@Override
	public final void run() {
		controller.listener.onReturnBatchData(text);
	}
}
