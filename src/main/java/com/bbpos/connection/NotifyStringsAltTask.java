package com.bbpos.connection;

import java.util.ArrayList;
import java.util.Arrays;

final class NotifyStringsAltTask implements Runnable {
	private final String[] strings;

	NotifyStringsAltTask(String[] strings) {
		this.strings = strings;
	}

	@Override
	public final void run() {
		WisePadController.listener.onRequestSelectApplication(new ArrayList(Arrays.asList(strings)));
	}
}
