package com.bbpos.connection;

final class NotifyStringGTask implements Runnable {
	private final String value;

	NotifyStringGTask(String value) {
		this.value = value;
	}

	@Override
	public final void run() {
		WisePadController.listener.onReturnEvents(value);
	}
}
