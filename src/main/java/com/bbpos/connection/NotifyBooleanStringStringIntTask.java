package com.bbpos.connection;

final class NotifyBooleanStringStringIntTask implements Runnable {
	private final boolean value;
	private final String icv;
	private final String data;
	private final int blockSize;

	NotifyBooleanStringStringIntTask(boolean value, String icv, String data, int blockSize) {
		this.value = value;
		this.icv = icv;
		this.data = data;
		this.blockSize = blockSize;
	}

	@Override
	public final void run() {
		WisePadController.listener.onReturnEncryptDataResult(value, data);
	}
}
