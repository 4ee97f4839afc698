package com.bbpos.connection;

final class NotifyBooleanFTask implements Runnable {
	private final boolean value;

	NotifyBooleanFTask(boolean value) {
		this.value = value;
	}

	@Override
	public final void run() {
		WisePadController.listener.onReturnPrintResult(value);
	}
}
