package com.bbpos.controller;

final class GenericTask implements Runnable {
	private final BBDeviceController controller;

	GenericTask(BBDeviceController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		controller.listener.onBTv2ScanTimeout();
	}
}
