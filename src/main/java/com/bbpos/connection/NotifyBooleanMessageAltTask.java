package com.bbpos.connection;

final class NotifyBooleanMessageAltTask implements Runnable {
	private final boolean value;
	private final String message;

	NotifyBooleanMessageAltTask(boolean value, String message) {
		this.value = value;
		this.message = message;
	}

	@Override
	public final void run() {
		WisePadController.listener.onReturnLogResult(value, message);
	}
}
