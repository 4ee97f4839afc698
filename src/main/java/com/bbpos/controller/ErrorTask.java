package com.bbpos.controller;

import com.bbpos.connection.ErrorCode;

final class ErrorTask implements Runnable {
	private final BBDeviceController controller;
	private final ErrorCode error;
	private final String message;

	ErrorTask(BBDeviceController controller, ErrorCode error, String message) {
		this.controller = controller;
		this.error = error;
		this.message = message;
	}

	@Override
	public final void run() {
		controller.listener.onError(error, message);
	}
}
