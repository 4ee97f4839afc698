package com.bbpos.controller;

final class OtaFailureTask implements Runnable {
	private final BBDeviceController controller;

	OtaFailureTask(BBDeviceController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		controller.listener.onBTv2Disconnected();
	}
}
