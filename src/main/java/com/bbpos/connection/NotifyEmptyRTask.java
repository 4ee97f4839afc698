package com.bbpos.connection;

final class NotifyEmptyRTask implements Runnable {
	NotifyEmptyRTask() {
	}

	@Override
	public final void run() {
		WisePadController.listener.onRequestCheckServerConnectivity();
	}
}
