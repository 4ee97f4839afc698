package com.bbpos.controller;

import java.util.Hashtable;

final class TableAltTask implements Runnable {
	private final BBDeviceController controller;
	private final Hashtable<String, Object> table;

	TableAltTask(BBDeviceController controller, Hashtable<String, Object> table) {
		this.controller = controller;
		this.table = table;
	}

	@Override
	public final void run() {
		controller.listener.onReturnAmount(table);
	}
}
