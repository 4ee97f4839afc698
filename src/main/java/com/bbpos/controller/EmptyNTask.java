package com.bbpos.controller;

final class EmptyNTask implements Runnable {
	private final BBDeviceController controller;

	EmptyNTask(BBDeviceController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		controller.listener.onRequestClearDisplay();
	}
}
