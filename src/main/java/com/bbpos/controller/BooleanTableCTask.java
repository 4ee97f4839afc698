package com.bbpos.controller;

import java.util.Hashtable;

final class BooleanTableCTask implements Runnable {
	private final BBDeviceController controller;
	private final boolean value;
	private final Hashtable<String, Object> table;

	BooleanTableCTask(BBDeviceController controller, boolean value, Hashtable<String, Object> table) {
		this.controller = controller;
		this.value = value;
		this.table = table;
	}

	@Override
	public final void run() {
		controller.listener.onReturnMacResult(value, table);
	}
}
