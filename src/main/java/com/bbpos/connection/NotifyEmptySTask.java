package com.bbpos.connection;

final class NotifyEmptySTask implements Runnable {
	NotifyEmptySTask() {
	}

	@Override
	public final void run() {
		WisePadController.listener.onRequestCheckServerConnectivity();
	}
}
