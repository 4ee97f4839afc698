package com.bbpos.connection;

final class CloseTask implements Runnable {
	private final WisePadController controller;

	CloseTask(WisePadController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		WisePadController.listener.onBTv2Disconnected();
	}
}
