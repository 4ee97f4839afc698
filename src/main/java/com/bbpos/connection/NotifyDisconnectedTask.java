package com.bbpos.connection;

final class NotifyDisconnectedTask implements Runnable {
	NotifyDisconnectedTask() {
	}

	@Override
	public final void run() {
		WisePadController.listener.onBTv2Disconnected();
	}
}
