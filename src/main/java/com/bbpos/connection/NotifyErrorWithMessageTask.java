package com.bbpos.connection;

final class NotifyErrorWithMessageTask implements Runnable {
	private final SwipeStatus status;
	private final String message;

	NotifyErrorWithMessageTask(SwipeStatus status, String message) {
		this.status = status;
		this.message = message;
	}

	@Override
	public final void run() {
		WisePadController.listener.onReturnCheckCardResult(status, message);
	}
}
