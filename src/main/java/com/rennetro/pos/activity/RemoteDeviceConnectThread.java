/*
 * Resolves deviceAddress to a BluetoothDevice through the default adapter and passes it to
 * WisePadController.startBluetooth2Device on this thread. getRemoteDevice throws
 * IllegalArgumentException for a malformed address.
 */
package com.rennetro.pos.activity;

import android.bluetooth.BluetoothAdapter;
import com.bbpos.connection.WisePadController;

// 通过蓝牙地址连接远程设备
final class RemoteDeviceConnectThread extends Thread {
	final GetDeviceIdActivity activity;

	private final String deviceAddress;

	RemoteDeviceConnectThread(GetDeviceIdActivity activity,String deviceAddress) {
		this.activity = activity;
		this.deviceAddress = deviceAddress;
	}

	@Override
	public final void run() {
		WisePadController
				.startBluetooth2Device(BluetoothAdapter.getDefaultAdapter()
						.getRemoteDevice(this.deviceAddress));
	}
}
