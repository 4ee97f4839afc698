package com.bbpos.connection;

final class NotifyBooleanStringCTask implements Runnable {
	private final boolean value;
	private final String data;

	NotifyBooleanStringCTask(boolean value, String data) {
		this.value = value;
		this.data = data;
	}

	@Override
	public final void run() {
		WisePadController.listener.onReturnLogResult(value, data);
	}
}
