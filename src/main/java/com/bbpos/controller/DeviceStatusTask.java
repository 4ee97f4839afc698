package com.bbpos.controller;

import com.bbpos.connection.OperationResult;

final class DeviceStatusTask implements Runnable {
	private final BBDeviceController controller;
	private final OperationResult result;

	DeviceStatusTask(BBDeviceController controller, OperationResult result) {
		this.controller = controller;
		this.result = result;
	}

	@Override
	public final void run() {
		controller.listener.onReturnOperationResult(result);
	}
}
