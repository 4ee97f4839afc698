package com.bbpos.connection;

final class NotifyEmptyKTask implements Runnable {
	NotifyEmptyKTask() {
	}

	@Override
	public final void run() {
		WisePadController.listener.onRequestTerminalTime();
	}
}
