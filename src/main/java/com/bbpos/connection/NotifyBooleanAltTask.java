package com.bbpos.connection;

final class NotifyBooleanAltTask implements Runnable {
	private final boolean value;

	NotifyBooleanAltTask(boolean value) {
		this.value = value;
	}

	@Override
	public final void run() {
		WisePadController.listener.onReturnLidStatus(value);
	}
}
