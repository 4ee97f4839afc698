package com.bbpos.connection;

final class NotifyTextTask implements Runnable {
	private final String text;

	NotifyTextTask(String text) {
		this.text = text;
	}

	@Override
	public final void run() {
		WisePadController.listener.onRequestOnlineProcess(text);
	}
}
