package com.bbpos.controller;

final class TextTask implements Runnable {
	private final BBDeviceController controller;
	private final String text;

	TextTask(BBDeviceController controller, String text) {
		this.controller = controller;
		this.text = text;
	}

	@Override
	public final void run() {
		controller.listener.onRequestOnlineProcess(text);
	}
}
