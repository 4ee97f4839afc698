/*
 * Handles an unanswered packet. It resends the packet up to four times, then reports failure
 * (notifyBoolean(false) for command 0x7E, TIMEOUT otherwise) and drops the packet.
 */
package com.bbpos.connection;

final class ResendTask implements Runnable {
	private ProtocolVersion controller;

	ResendTask(ProtocolVersion p) {
		this.controller = p;
	}

	@Override
	public final void run() {
		controller.stopCommandTimer();
		// A retryCount of 0 to 3 allows a resend, so the fifth call gives up.
		if (controller.retryCount < 4) {
			controller.retryCount++;
			if (controller.pendingCommand != null) {
				controller.sendCommand(controller.pendingCommand);
			}
		} else {
			if (controller.pendingCommand.getCommand() != 0x7E) {
				WisePadController wp = controller.listener;
				WisePadController.notifyFailure(ErrorCode.TIMEOUT, "");
			} else {
				WisePadController wp = controller.listener;
				WisePadController.notifyBoolean(false);
			}
			controller.clearPendingCommand();
		}
	}
}
