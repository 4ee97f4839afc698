package com.bbpos.connection;

final class NotifyStringDTask implements Runnable {
	private final String value;

	NotifyStringDTask(String value) {
		this.value = value;
	}

	@Override
	public final void run() {
		WisePadController.listener.onReturnEvents(value);
	}
}
