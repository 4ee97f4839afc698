package com.bbpos.connection;

final class NotifyEmptyPTask implements Runnable {
	NotifyEmptyPTask() {
	}

	@Override
	public final void run() {
		WisePadController.listener.onRequestTerminalTime();
	}
}
