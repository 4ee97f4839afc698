package com.bbpos.controller;

import com.bbpos.connection.SwipeStatus;

final class CardReadMessageTask implements Runnable {
	private final BBDeviceController controller;
	private final SwipeStatus status;
	private final String message;

	CardReadMessageTask(BBDeviceController controller, SwipeStatus status, String message) {
		this.controller = controller;
		this.status = status;
		this.message = message;
	}

	@Override
	public final void run() {
		controller.listener.onReturnCheckCardResult(status, message);
	}
}
