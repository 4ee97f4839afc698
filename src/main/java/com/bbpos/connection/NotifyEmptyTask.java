package com.bbpos.connection;

final class NotifyEmptyTask implements Runnable {
	NotifyEmptyTask() {
	}

	@Override
	public final void run() {
		WisePadController.listener.onBTv2Detected();
	}
}
