package com.bbpos.connection;

final class NotifyCheckCardModeTask implements Runnable {
	private final CheckCardMode mode;

	NotifyCheckCardModeTask(CheckCardMode mode) {
		this.mode = mode;
	}

	@Override
	public final void run() {
		WisePadController.listener.onWaitingForCard(mode);
	}
}
