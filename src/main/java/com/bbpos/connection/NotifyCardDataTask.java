package com.bbpos.connection;

final class NotifyCardDataTask implements Runnable {
	private final OperationResult result;

	NotifyCardDataTask(OperationResult result) {
		this.result = result;
	}

	@Override
	public final void run() {
		WisePadController.listener.onReturnOperationResult(result);
	}
}
