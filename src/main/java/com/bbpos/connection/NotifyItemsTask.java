package com.bbpos.connection;

import java.util.ArrayList;
import java.util.List;

final class NotifyItemsTask implements Runnable {
	private final List items;

	NotifyItemsTask(List items) {
		this.items = items;
	}

	@Override
	public final void run() {
		WisePadController.listener.onRequestSelectApplication(new ArrayList(items));
	}
}
