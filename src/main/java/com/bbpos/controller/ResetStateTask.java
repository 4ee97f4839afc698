package com.bbpos.controller;

final class ResetStateTask implements Runnable {
	private final BBDeviceController controller;

	ResetStateTask(BBDeviceController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		controller.listener.onDeviceReset();
	}
}
