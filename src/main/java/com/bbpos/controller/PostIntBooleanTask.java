package com.bbpos.controller;

final class PostIntBooleanTask implements Runnable {
	private final BBDeviceController controller;
	private final int value;
	private final boolean flag;

	PostIntBooleanTask(BBDeviceController controller, int value, boolean flag) {
		this.controller = controller;
		this.value = value;
		this.flag = flag;
	}

	@Override
	public final void run() {
		controller.listener.onReturnKeyStatus(value, flag);
	}
}
