package com.bbpos.connection;

import java.util.ArrayList;
import java.util.Arrays;

final class NotifyStringsTask implements Runnable {
	private final String[] strings;

	NotifyStringsTask(String[] strings) {
		this.strings = strings;
	}

	@Override
	public final void run() {
		WisePadController.listener.onRequestSelectApplication(new ArrayList(Arrays.asList(strings)));
	}
}
