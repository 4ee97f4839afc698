package com.bbpos.controller;

import java.util.Hashtable;

/**
 * Runs startCommandThread again once the device exists.
 */
final class CommandThreadJob implements Runnable {
	private final ModeController mode;
	private final Hashtable<String, Object> value;

	CommandThreadJob(ModeController mode, Hashtable<String, Object> value) {
		this.mode = mode;
		this.value = value;
	}

	@Override
	public final void run() {
		mode.controller.waitForDevice();
		mode.controller.startCommandThread(value);
	}
}
