package com.bbpos.connection;

final class NotifyEmptyNTask implements Runnable {
	NotifyEmptyNTask() {
	}

	@Override
	public final void run() {
		WisePadController.listener.onRequestClearDisplay();
	}
}
