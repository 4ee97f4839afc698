package com.bbpos.connection;

import java.util.Hashtable;

final class NotifyTableTask implements Runnable {
	private final Hashtable table;

	NotifyTableTask(Hashtable table) {
		this.table = table;
	}

	@Override
	public final void run() {
		WisePadController.listener.onReturnDeviceInfo(table);
	}
}
