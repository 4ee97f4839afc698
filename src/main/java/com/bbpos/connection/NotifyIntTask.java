package com.bbpos.connection;

final class NotifyIntTask implements Runnable {
	private final int value;

	NotifyIntTask(int value) {
		this.value = value;
	}

	@Override
	public final void run() {
		WisePadController.listener.onReturnKeyStatus(value, false);
	}
}
