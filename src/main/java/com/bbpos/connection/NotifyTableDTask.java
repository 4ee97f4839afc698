package com.bbpos.connection;

import java.util.Hashtable;

final class NotifyTableDTask implements Runnable {
	private final Hashtable table;

	NotifyTableDTask(Hashtable table) {
		this.table = table;
	}

	@Override
	public final void run() {
		WisePadController.listener.onReturnAmount(table);
	}
}
