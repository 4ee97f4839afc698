package com.bbpos.connection;

final class NotifyIntBooleanTask implements Runnable {
	private final int value;
	private final boolean flag;

	NotifyIntBooleanTask(int value, boolean flag) {
		this.value = value;
		this.flag = flag;
	}

	@Override
	public final void run() {
		WisePadController.listener.onReturnKeyStatus(value, flag);
	}
}
