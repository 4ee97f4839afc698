package com.bbpos.controller;

final class EmptyHTask implements Runnable {
	private final BBDeviceController controller;

	EmptyHTask(BBDeviceController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		controller.listener.onBTv4Connected();
	}
}
