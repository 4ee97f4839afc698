package com.bbpos.connection;

final class NotifyEmptyLTask implements Runnable {
	NotifyEmptyLTask() {
	}

	@Override
	public final void run() {
		WisePadController.listener.onRequestCheckServerConnectivity();
	}
}
