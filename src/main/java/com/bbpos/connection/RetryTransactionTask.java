package com.bbpos.connection;

final class RetryTransactionTask implements Runnable {
	RetryTransactionTask() {
	}

	@Override
	public final void run() {
		WisePadController.listener.onRequestSetAmount();
	}
}
