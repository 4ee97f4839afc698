package com.bbpos.connection;

final class NotifyCardInfoWithMessageTask implements Runnable {
	private final SettingStatus status;
	private final String message;

	NotifyCardInfoWithMessageTask(SettingStatus status, String message) {
		this.status = status;
		this.message = message;
	}

	@Override
	public final void run() {
		WisePadController.listener.onReturnReadSettingResult(status, message);
	}
}
