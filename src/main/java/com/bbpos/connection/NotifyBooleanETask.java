package com.bbpos.connection;

final class NotifyBooleanETask implements Runnable {
	private final boolean value;

	NotifyBooleanETask(boolean value) {
		this.value = value;
	}

	@Override
	public final void run() {
		WisePadController.listener.onReturnOnlineFlagResult(value);
	}
}
