package com.bbpos.connection;

final class NotifyResultTask implements Runnable {
	private final PinTextResult result;
	private final String message;

	NotifyResultTask(PinTextResult result, String message) {
		this.result = result;
		this.message = message;
	}

	@Override
	public final void run() {
		WisePadController.listener.onReturnPinTextResult(result, message);
	}
}
