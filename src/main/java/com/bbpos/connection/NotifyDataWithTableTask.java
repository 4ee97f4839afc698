package com.bbpos.connection;

import java.util.Hashtable;

final class NotifyDataWithTableTask implements Runnable {
	private final TransactionResult result;
	private final Hashtable data;

	NotifyDataWithTableTask(TransactionResult result, Hashtable data) {
		this.result = result;
		this.data = data;
	}

	@Override
	public final void run() {
		WisePadController.listener.onReturnTransactionResult(result);
	}
}
