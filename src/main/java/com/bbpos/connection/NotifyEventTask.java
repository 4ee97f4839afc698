package com.bbpos.connection;

final class NotifyEventTask implements Runnable {
	private final InputType inputType;

	NotifyEventTask(InputType inputType) {
		this.inputType = inputType;
	}

	@Override
	public final void run() {
		WisePadController.listener.onRequestPinEntry(inputType);
	}
}
