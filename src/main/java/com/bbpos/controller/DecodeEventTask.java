package com.bbpos.controller;

import com.bbpos.connection.PinResult;
import java.util.Hashtable;

final class DecodeEventTask implements Runnable {
	private final BBDeviceController controller;
	private final PinResult result;
	private final Hashtable<String, Object> data;

	DecodeEventTask(BBDeviceController controller, PinResult result, Hashtable<String, Object> data) {
		this.controller = controller;
		this.result = result;
		this.data = data;
	}

	@Override
	public final void run() {
		controller.listener.onReturnPinEntryResult(result, data);
	}
}
