package com.bbpos.connection;

final class ResetConnectionTask implements Runnable {
	ResetConnectionTask() {
	}

	@Override
	public final void run() {
		WisePadController.listener.onBTv2Disconnected();
	}
}
