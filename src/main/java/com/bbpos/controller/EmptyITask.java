package com.bbpos.controller;

final class EmptyITask implements Runnable {
	private final BBDeviceController controller;

	EmptyITask(BBDeviceController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		controller.listener.onRequestClearDisplay();
	}
}
