package com.bbpos.connection;

final class NotifyStringETask implements Runnable {
	private final String value;

	NotifyStringETask(String value) {
		this.value = value;
	}

	@Override
	public final void run() {
		WisePadController.listener.onReturnLog(value);
	}
}
