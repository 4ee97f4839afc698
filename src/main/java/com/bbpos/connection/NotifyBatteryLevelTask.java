package com.bbpos.connection;

final class NotifyBatteryLevelTask implements Runnable {
	private final BatteryStatus status;

	NotifyBatteryLevelTask(BatteryStatus status) {
		this.status = status;
	}

	@Override
	public final void run() {
		WisePadController.listener.onBatteryLow(status);
	}
}
