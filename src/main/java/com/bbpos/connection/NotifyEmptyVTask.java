package com.bbpos.connection;

final class NotifyEmptyVTask implements Runnable {
	NotifyEmptyVTask() {
	}

	@Override
	public final void run() {
		WisePadController.listener.onBTv2Disconnected();
	}
}
