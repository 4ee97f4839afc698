package com.bbpos.controller;

import java.util.Hashtable;
import java.util.List;

final class ListBooleanTask implements Runnable {
	private final BBDeviceController controller;
	private final List<Hashtable<String, String>> apduList;
	private final boolean isSuccess;

	ListBooleanTask(BBDeviceController controller, List<Hashtable<String, String>> apduList, boolean isSuccess) {
		this.controller = controller;
		this.apduList = apduList;
		this.isSuccess = isSuccess;
	}

	@Override
	public final void run() {
		controller.listener.onReturnApduList(apduList, isSuccess);
	}
}
