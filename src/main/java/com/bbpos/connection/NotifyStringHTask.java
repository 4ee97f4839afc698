package com.bbpos.connection;

final class NotifyStringHTask implements Runnable {
	private final String value;

	NotifyStringHTask(String value) {
		this.value = value;
	}

	@Override
	public final void run() {
		WisePadController.listener.onReturnSerial(value);
	}
}
