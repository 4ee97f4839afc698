package com.bbpos.controller;

import java.util.Hashtable;

final class BooleanTableTask implements Runnable {
	private final BBDeviceController controller;
	private final boolean value;
	private final Hashtable<String, String> table;

	BooleanTableTask(BBDeviceController controller, boolean value, Hashtable<String, String> table) {
		this.controller = controller;
		this.value = value;
		this.table = table;
	}

	@Override
	public final void run() {
		controller.listener.onReturnMacResult(value, table);
	}
}
