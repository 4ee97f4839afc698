package com.bbpos.controller;

import com.bbpos.connection.SettingStatus;

final class TransactionStatusMessageTask implements Runnable {
	private final BBDeviceController controller;
	private final SettingStatus status;
	private final String message;

	TransactionStatusMessageTask(BBDeviceController controller, SettingStatus status, String message) {
		this.controller = controller;
		this.status = status;
		this.message = message;
	}

	@Override
	public final void run() {
		controller.listener.onReturnReadSettingResult(status, message);
	}
}
