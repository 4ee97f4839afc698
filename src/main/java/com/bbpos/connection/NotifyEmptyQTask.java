package com.bbpos.connection;

final class NotifyEmptyQTask implements Runnable {
	NotifyEmptyQTask() {
	}

	@Override
	public final void run() {
		WisePadController.listener.onRequestTerminalTime();
	}
}
