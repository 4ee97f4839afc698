package com.bbpos.controller;

import com.bbpos.connection.OperationResult;

final class ResultMessageTask implements Runnable {
	private final BBDeviceController controller;
	private final OperationResult result;
	private final String data;

	ResultMessageTask(BBDeviceController controller, OperationResult result, String data) {
		this.controller = controller;
		this.result = result;
		this.data = data;
	}

	@Override
	public final void run() {
		controller.listener.onReturnOperationResult(result, data);
	}
}
