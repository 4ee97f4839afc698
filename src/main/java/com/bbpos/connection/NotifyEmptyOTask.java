package com.bbpos.connection;

final class NotifyEmptyOTask implements Runnable {
	NotifyEmptyOTask() {
	}

	@Override
	public final void run() {
		WisePadController.listener.onRequestClearDisplay();
	}
}
