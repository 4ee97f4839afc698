package com.bbpos.controller;

import com.bbpos.connection.ErrorCode;
import com.bbpos.connection.OperationResult;

final class ResultCodeTask implements Runnable {
	private final BBDeviceController controller;
	private final OperationResult result;
	private final ErrorCode code;
	private final String data;

	ResultCodeTask(BBDeviceController controller, OperationResult result, ErrorCode code, String data) {
		this.controller = controller;
		this.result = result;
		this.code = code;
		this.data = data;
	}

	@Override
	public final void run() {
		controller.listener.onReturnOperationResult(result, code, data);
	}
}
