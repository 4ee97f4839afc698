package com.bbpos.connection;

final class NotifyEmptyHTask implements Runnable {
	NotifyEmptyHTask() {
	}

	@Override
	public final void run() {
		WisePadController.listener.onBTv4Connected();
	}
}
