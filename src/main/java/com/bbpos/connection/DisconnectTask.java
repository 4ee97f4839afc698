/*
 * Runs controller.disconnect on its own thread, so the read thread can hand disconnect off.
 */
package com.bbpos.connection;

final class DisconnectTask implements Runnable {
	private ProtocolVersion controller;

	DisconnectTask(ProtocolVersion p) {
		this.controller = p;
	}

	@Override
	public final void run() {
		controller.disconnect();
	}
}
