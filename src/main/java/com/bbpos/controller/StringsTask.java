package com.bbpos.controller;

import java.util.ArrayList;
import java.util.Arrays;

final class StringsTask implements Runnable {
	private final BBDeviceController controller;
	private final String[] strings;

	StringsTask(BBDeviceController controller, String[] strings) {
		this.controller = controller;
		this.strings = strings;
	}

	@Override
	public final void run() {
		controller.listener.onRequestSelectApplication(new ArrayList(Arrays.asList(strings)));
	}
}
