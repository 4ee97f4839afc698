package com.bbpos.connection;

final class NotifyCardInfoTask implements Runnable {
	private final SettingStatus status;

	NotifyCardInfoTask(SettingStatus status) {
		this.status = status;
	}

	@Override
	public final void run() {
		WisePadController.listener.onReturnUpdateSettingResult(status);
	}
}
