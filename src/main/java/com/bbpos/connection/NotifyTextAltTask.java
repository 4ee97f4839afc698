package com.bbpos.connection;

final class NotifyTextAltTask implements Runnable {
	private final String text;

	NotifyTextAltTask(String text) {
		this.text = text;
	}

	@Override
	public final void run() {
		WisePadController.listener.onReturnBatchData(text);
	}
}
