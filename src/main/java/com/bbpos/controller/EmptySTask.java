package com.bbpos.controller;

final class EmptySTask implements Runnable {
	private final BBDeviceController controller;

	EmptySTask(BBDeviceController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		controller.listener.onRequestCheckServerConnectivity();
	}
}
