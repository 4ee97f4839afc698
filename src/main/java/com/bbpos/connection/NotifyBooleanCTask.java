package com.bbpos.connection;

final class NotifyBooleanCTask implements Runnable {
	private final boolean value;

	NotifyBooleanCTask(boolean value) {
		this.value = value;
	}

	@Override
	public final void run() {
		WisePadController.listener.onReturnOnlineFlagResult(value);
	}
}
