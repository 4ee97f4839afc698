package com.bbpos.controller;

final class PostIntTask implements Runnable {
	private final BBDeviceController controller;
	private final int value;

	PostIntTask(BBDeviceController controller, int value) {
		this.controller = controller;
		this.value = value;
	}

	@Override
	public final void run() {
		controller.listener.onReturnKeyStatus(value, false);
	}
}
