package com.bbpos.connection;

final class AudioBusyNoticeTask implements Runnable {
	AudioBusyNoticeTask() {
	}

	@Override
	public final void run() {
		WisePadController.listener.onError(ErrorCode.DEVICE_BUSY, "");
	}
}
