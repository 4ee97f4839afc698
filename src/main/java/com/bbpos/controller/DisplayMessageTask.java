package com.bbpos.controller;

import com.bbpos.connection.PinTextResult;

final class DisplayMessageTask implements Runnable {
	private final BBDeviceController controller;
	private final PinTextResult result;
	private final String text;

	DisplayMessageTask(BBDeviceController controller, PinTextResult result, String text) {
		this.controller = controller;
		this.result = result;
		this.text = text;
	}

	@Override
	public final void run() {
		controller.listener.onReturnPinTextResult(result, text);
	}
}
