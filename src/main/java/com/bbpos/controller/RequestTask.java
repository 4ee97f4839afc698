package com.bbpos.controller;

import com.bbpos.connection.TransactionResult;

final class RequestTask implements Runnable {
	private final BBDeviceController controller;
	private final TransactionResult result;

	RequestTask(BBDeviceController controller, TransactionResult result) {
		this.controller = controller;
		this.result = result;
	}

	@Override
	public final void run() {
		controller.listener.onReturnTransactionResult(result);
	}
}
