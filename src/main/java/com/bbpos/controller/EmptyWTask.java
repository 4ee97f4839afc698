package com.bbpos.controller;

final class EmptyWTask implements Runnable {
	@Override
	public final void run() {
		ControllerSettings.controller.listener.onBTv2Disconnected();
	}
}
