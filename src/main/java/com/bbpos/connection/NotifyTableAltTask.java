package com.bbpos.connection;

import java.util.Hashtable;

final class NotifyTableAltTask implements Runnable {
	private final Hashtable table;

	NotifyTableAltTask(Hashtable table) {
		this.table = table;
	}

	@Override
	public final void run() {
		WisePadController.listener.onReturnAmount(table);
	}
}
