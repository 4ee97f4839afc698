package com.bbpos.controller;

final class AudioResetTask implements Runnable {
	private final BBDeviceController controller;

	AudioResetTask(BBDeviceController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		controller.listener.onAudioReset();
	}
}
