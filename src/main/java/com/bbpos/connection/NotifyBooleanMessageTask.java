package com.bbpos.connection;

final class NotifyBooleanMessageTask implements Runnable {
	private final boolean value;
	private final String message;

	NotifyBooleanMessageTask(boolean value, String message) {
		this.value = value;
		this.message = message;
	}

	@Override
	public final void run() {
		WisePadController.listener.onReturnEncryptDataResult(value, message);
	}
}
