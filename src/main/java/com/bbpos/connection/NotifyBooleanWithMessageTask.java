package com.bbpos.connection;

final class NotifyBooleanWithMessageTask implements Runnable {
	private final boolean value;
	private final String message;

	NotifyBooleanWithMessageTask(boolean value, String message) {
		this.value = value;
		this.message = message;
	}

	@Override
	public final void run() {
		WisePadController.listener.onReturnEncryptDataResult(value, message);
	}
}
