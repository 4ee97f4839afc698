package com.bbpos.connection;

import java.util.Hashtable;

final class NotifyBooleanTableTask implements Runnable {
	private final boolean value;
	private final Hashtable data;

	NotifyBooleanTableTask(boolean value, Hashtable data) {
		this.value = value;
		this.data = data;
	}

	@Override
	public final void run() {
		WisePadController.listener.onReturnMacResult(value, data);
	}
}
