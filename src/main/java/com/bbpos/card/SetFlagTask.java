/*
 * Once the controller is ready, sends a one-byte packet; in controller mode it reports
 * CMD_NOT_AVAILABLE instead, and a failed send reports DEVICE_BUSY.
 */
package com.bbpos.card;

import com.bbpos.connection.ErrorCode;

final class SetFlagTask implements Runnable {
	private DeviceController controller;
	private final boolean enabled;

	SetFlagTask(DeviceController d) {
		super();
		controller = d;
		enabled = true;
	}

	public final void run() {
		if (!DeviceController.isReady()) {
			return;
		}
		if (DeviceController.controllerMode) {
			controller.reportError(ErrorCode.CMD_NOT_AVAILABLE, "");
			return;
		} else {
			boolean result = false;
			// The only constructor sets enabled to true, so the byte sent is 0x00.
			byte b = (enabled) ? (byte) 0x00 : (byte) 0x01;
			Packet p = new Packet((byte) 0x0C, new byte[]{b});
			result = DeviceController.sendPacket(p);
			if (!result) {
				controller.reportError(ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
	}

}
