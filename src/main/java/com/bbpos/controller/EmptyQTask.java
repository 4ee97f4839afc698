package com.bbpos.controller;

final class EmptyQTask implements Runnable {
	@Override
	public final void run() {
		ControllerSettings.controller.listener.onRequestTerminalTime();
	}
}
