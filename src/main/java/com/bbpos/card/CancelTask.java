/*
 * Runs once the controller reports ready, on its own thread. In controller mode it asks the EMV
 * controller to reset the keypad. Otherwise it sends a one-byte packet and reports DEVICE_BUSY if
 * sending fails.
 */
package com.bbpos.card;

import com.bbpos.connection.ErrorCode;

final class CancelTask implements Runnable {
	private DeviceController controller;

	CancelTask(DeviceController d) {
		super();
		controller = d;
	}

	public final void run() {
		if (!DeviceController.isReady()) {
			return;
		}
		if (DeviceController.controllerMode) {
			DeviceController.emvController.resetKeyPad();
		} else {
			boolean result = false;
			Packet p;
			p = new Packet((byte) 0x0A, new byte[]{(byte) 0xFE});
			result = DeviceController.sendPacket(p);
			if (!result) {
				controller.reportError(ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
	}

}
