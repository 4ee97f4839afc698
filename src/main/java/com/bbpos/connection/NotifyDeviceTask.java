package com.bbpos.connection;

import android.bluetooth.BluetoothDevice;

final class NotifyDeviceTask implements Runnable {
	private final BluetoothDevice device;

	NotifyDeviceTask(BluetoothDevice device) {
		this.device = device;
	}

	@Override
	public final void run() {
		WisePadController.listener.onBTv2Connected();
	}
}
