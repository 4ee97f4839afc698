package com.bbpos.connection;

final class NotifyStringFTask implements Runnable {
	private final String value;

	NotifyStringFTask(String value) {
		this.value = value;
	}

	@Override
	public final void run() {
		WisePadController.listener.onReturnSerial(value);
	}
}
