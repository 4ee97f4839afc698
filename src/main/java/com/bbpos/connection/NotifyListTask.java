package com.bbpos.connection;

import java.util.ArrayList;

final class NotifyListTask implements Runnable {
	private final ArrayList list;

	NotifyListTask(ArrayList list) {
		this.list = list;
	}

	@Override
	public final void run() {
		WisePadController.listener.onRequestSelectApplication(list);
	}
}
