package com.bbpos.controller;

final class EmptyPTask implements Runnable {
	private final BBDeviceController controller;

	EmptyPTask(BBDeviceController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		controller.listener.onRequestTerminalTime();
	}
}
