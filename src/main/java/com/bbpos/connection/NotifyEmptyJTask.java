package com.bbpos.connection;

final class NotifyEmptyJTask implements Runnable {
	NotifyEmptyJTask() {
	}

	@Override
	public final void run() {
		WisePadController.listener.onRequestFinalConfirm();
	}
}
