package com.bbpos.connection;

final class NotifyBooleanTask implements Runnable {
	private final boolean value;

	NotifyBooleanTask(boolean value) {
		this.value = value;
	}

	@Override
	public final void run() {
		WisePadController.listener.onReturnCancelCheckCardResult(value);
	}
}
