package com.bbpos.connection;

import java.util.Hashtable;

final class NotifyTransactionResultTask implements Runnable {
	private final PinResult result;
	private final Hashtable data;

	NotifyTransactionResultTask(PinResult result, Hashtable data) {
		this.result = result;
		this.data = data;
	}

	@Override
	public final void run() {
		WisePadController.listener.onReturnPinEntryResult(result, data);
	}
}
