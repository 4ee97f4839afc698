package com.bbpos.controller;

import com.bbpos.connection.SwipeStatus;
import java.util.Hashtable;

final class CardReadTableTask implements Runnable {
	private final BBDeviceController controller;
	private final SwipeStatus status;
	private final Hashtable<String, Object> data;

	CardReadTableTask(BBDeviceController controller, SwipeStatus status, Hashtable<String, Object> data) {
		this.controller = controller;
		this.status = status;
		this.data = data;
	}

	@Override
	public final void run() {
		controller.listener.onReturnCheckCardResult(status, data);
	}
}
