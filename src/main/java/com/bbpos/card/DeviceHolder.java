package com.bbpos.card;

/**
 * Hands the audio controller to the tasks it posts; controller and deviceController are the same
 * object under the two names the tasks use.
 */
final class DeviceHolder {
	static final byte[] keyPart = { (byte) 0x26, (byte) 0x8B, (byte) 0xF0, (byte) 0x4D };

	final DeviceController controller;
	final DeviceController deviceController;

	DeviceHolder() {
		this(DeviceController.instance);
	}

	DeviceHolder(DeviceController controller) {
		this.controller = controller;
		this.deviceController = controller;
	}
}
