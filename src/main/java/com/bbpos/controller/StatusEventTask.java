package com.bbpos.controller;

import com.bbpos.connection.InputType;

final class StatusEventTask implements Runnable {
	private final BBDeviceController controller;
	private final InputType inputType;

	StatusEventTask(BBDeviceController controller, InputType inputType) {
		this.controller = controller;
		this.inputType = inputType;
	}

	@Override
	public final void run() {
		controller.listener.onRequestPinEntry(inputType);
	}
}
