package com.bbpos.controller;

import java.util.Hashtable;
import java.util.List;

final class ListTask implements Runnable {
	private final BBDeviceController controller;
	private final List<Hashtable<String, String>> apduList;

	ListTask(BBDeviceController controller, List<Hashtable<String, String>> apduList) {
		this.controller = controller;
		this.apduList = apduList;
	}

	@Override
	public final void run() {
		controller.listener.onReturnApduList(apduList);
	}
}
