package com.bbpos.connection;

final class NotifyGenericTask implements Runnable {
	NotifyGenericTask() {
	}

	@Override
	public final void run() {
		WisePadController.listener.onBTv2ScanTimeout();
	}
}
