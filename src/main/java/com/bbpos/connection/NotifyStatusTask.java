package com.bbpos.connection;

final class NotifyStatusTask implements Runnable {
	private final DisplayMessage message;

	NotifyStatusTask(DisplayMessage message) {
		this.message = message;
	}

	@Override
	public final void run() {
		WisePadController.listener.onRequestDisplayText(message);
	}
}
