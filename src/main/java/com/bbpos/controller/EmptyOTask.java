package com.bbpos.controller;

final class EmptyOTask implements Runnable {
	private final BBDeviceController controller;

	EmptyOTask(BBDeviceController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		controller.listener.onRequestClearDisplay();
	}
}
