package com.bbpos.connection;

final class NotifyBooleanDTask implements Runnable {
	private final boolean value;

	NotifyBooleanDTask(boolean value) {
		this.value = value;
	}

	@Override
	public final void run() {
		WisePadController.listener.onReturnPrintResult(value);
	}
}
