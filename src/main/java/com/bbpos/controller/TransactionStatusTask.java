package com.bbpos.controller;

import com.bbpos.connection.SettingStatus;

final class TransactionStatusTask implements Runnable {
	private final BBDeviceController controller;
	private final SettingStatus status;

	TransactionStatusTask(BBDeviceController controller, SettingStatus status) {
		this.controller = controller;
		this.status = status;
	}

	@Override
	public final void run() {
		controller.listener.onReturnUpdateSettingResult(status);
	}
}
