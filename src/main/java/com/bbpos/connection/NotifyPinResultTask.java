package com.bbpos.connection;

final class NotifyPinResultTask implements Runnable {
	private final OperationResult result;
	private final String message;

	NotifyPinResultTask(OperationResult result, String message) {
		this.result = result;
		this.message = message;
	}

	@Override
	public final void run() {
		WisePadController.listener.onReturnOperationResult(result);
	}
}
