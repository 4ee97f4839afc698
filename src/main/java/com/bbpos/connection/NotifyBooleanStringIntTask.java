package com.bbpos.connection;

final class NotifyBooleanStringIntTask implements Runnable {
	private final boolean value;
	private final String data;
	private final int size;

	NotifyBooleanStringIntTask(boolean value, String data, int size) {
		this.value = value;
		this.data = data;
		this.size = size;
	}

	@Override
	public final void run() {
		WisePadController.listener.onReturnLogResult(value, data);
	}
}
