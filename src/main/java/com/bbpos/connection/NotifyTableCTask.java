package com.bbpos.connection;

import java.util.Hashtable;

final class NotifyTableCTask implements Runnable {
	private final Hashtable table;

	NotifyTableCTask(Hashtable table) {
		this.table = table;
	}

	@Override
	public final void run() {
		WisePadController.listener.onReturnAmount(table);
	}
}
