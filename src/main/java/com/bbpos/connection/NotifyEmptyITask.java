package com.bbpos.connection;

final class NotifyEmptyITask implements Runnable {
	NotifyEmptyITask() {
	}

	@Override
	public final void run() {
		WisePadController.listener.onRequestClearDisplay();
	}
}
