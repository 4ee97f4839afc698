package com.bbpos.controller;

import com.bbpos.connection.ErrorCode;

final class ConnectionErrorTask implements Runnable {
	private final BBDeviceController controller;
	private final ErrorCode error;

	ConnectionErrorTask(BBDeviceController controller, ErrorCode error) {
		this.controller = controller;
		this.error = error;
	}

	@Override
	public final void run() {
		controller.listener.onError(error, "");
	}
}
