package com.bbpos.controller;

final class EmptyRTask implements Runnable {
	private final BBDeviceController controller;

	EmptyRTask(BBDeviceController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		controller.listener.onRequestCheckServerConnectivity();
	}
}
