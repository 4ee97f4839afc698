package com.bbpos.controller;

final class EmptyTTask implements Runnable {
	private final BBDeviceController controller;

	EmptyTTask(BBDeviceController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		controller.listener.onBTv2Disconnected();
	}
}
