package com.bbpos.controller;

import com.bbpos.connection.OperationResult;

final class ResultFlagTask implements Runnable {
	private final BBDeviceController controller;
	private final OperationResult result;
	private final boolean isMonoCard;

	ResultFlagTask(BBDeviceController controller, OperationResult result, boolean isMonoCard) {
		this.controller = controller;
		this.result = result;
		this.isMonoCard = isMonoCard;
	}

	@Override
	public final void run() {
		controller.listener.onReturnOperationResult(result, isMonoCard);
	}
}
