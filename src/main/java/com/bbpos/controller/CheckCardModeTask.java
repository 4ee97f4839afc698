package com.bbpos.controller;

final class CheckCardModeTask implements Runnable {
	private final BBDeviceController controller;
	private final CheckCardModeSetting mode;

	CheckCardModeTask(BBDeviceController controller, CheckCardModeSetting mode) {
		this.controller = controller;
		this.mode = mode;
	}

	@Override
	public final void run() {
		controller.listener.onWaitingForCard(mode);
	}
}
