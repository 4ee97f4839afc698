package com.bbpos.connection;

final class NotifyStringCTask implements Runnable {
	private final String value;

	NotifyStringCTask(String value) {
		this.value = value;
	}

	@Override
	public final void run() {
		WisePadController.listener.onReturnLog(value);
	}
}
