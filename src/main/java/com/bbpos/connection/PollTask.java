package com.bbpos.connection;

/**
 * After a 0x43 chunk that does not end the transfer, sends the next block of the data buffer.
 */
final class PollTask implements Runnable {
	private final ResponseHandler handler;

	PollTask(ResponseHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void run() {
		WisePadController.blockIndex++;
		handler.callback.sendPendingData();
	}
}
