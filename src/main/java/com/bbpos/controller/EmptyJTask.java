package com.bbpos.controller;

final class EmptyJTask implements Runnable {
	private final BBDeviceController controller;

	EmptyJTask(BBDeviceController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		controller.listener.onRequestFinalConfirm();
	}
}
