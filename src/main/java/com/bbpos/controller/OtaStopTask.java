package com.bbpos.controller;

final class OtaStopTask implements Runnable {
	private final BBDeviceController controller;

	OtaStopTask(BBDeviceController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		controller.listener.onBTv4Disconnected();
	}
}
