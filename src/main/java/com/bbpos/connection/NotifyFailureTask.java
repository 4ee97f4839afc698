package com.bbpos.connection;

final class NotifyFailureTask implements Runnable {
	private final ErrorCode error;
	private final String message;

	NotifyFailureTask(ErrorCode error, String message) {
		this.error = error;
		this.message = message;
	}

	@Override
	public final void run() {
		WisePadController.listener.onError(error, message);
	}
}
