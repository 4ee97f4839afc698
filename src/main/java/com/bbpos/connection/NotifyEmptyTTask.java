package com.bbpos.connection;

final class NotifyEmptyTTask implements Runnable {
	NotifyEmptyTTask() {
	}

	@Override
	public final void run() {
		WisePadController.listener.onBTv2Disconnected();
	}
}
