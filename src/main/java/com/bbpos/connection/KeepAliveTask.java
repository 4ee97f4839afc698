/*
 * Waits one second, then resends the opening frame if the reader has not answered yet, which
 * pollingEnabled shows.
 */
package com.bbpos.connection;

final class KeepAliveTask implements Runnable {
	private ProtocolVersion controller;

	KeepAliveTask(ProtocolVersion p) {
		this.controller = p;
	}

	@Override
	public final void run() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		if (controller.pollingEnabled) {
			controller.writeBytes(HexUtil.hexToBytes("5507003F0000000101B8"));
		}
	}
}
