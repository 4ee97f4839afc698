package com.bbpos.connection;

import java.util.Hashtable;

final class NotifyErrorWithDataTask implements Runnable {
	private final SwipeStatus status;
	private final Hashtable data;

	NotifyErrorWithDataTask(SwipeStatus status, Hashtable data) {
		this.status = status;
		this.data = data;
	}

	@Override
	public final void run() {
		WisePadController.listener.onReturnCheckCardResult(status, data);
	}
}
