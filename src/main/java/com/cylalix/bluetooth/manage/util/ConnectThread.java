/*
 * Connects the dialog's selected device: it sends message 6 when state is connected, then calls
 * manager.connect, handing success to ConnectWaitThread and reporting failure as message 3.
 */
package com.cylalix.bluetooth.manage.util;

final class ConnectThread extends Thread {

	final ConnectClickListener listener;

	ConnectThread(ConnectClickListener clickListener) {
		listener = clickListener;
	}

	public final void run() {
		if (listener.owner.selectedDevice != null) {
			if (BluetoothState.isConnected()) {
				listener.owner.handler.obtainMessage(6).sendToTarget();
			}

			if (listener.owner.manager.connect(listener.owner.selectedDevice)) {
				new ConnectWaitThread(this).start();
			} else {
				listener.owner.handler.obtainMessage(3,
						"蓝牙设备连接失败").sendToTarget();
			}
		} else {
			// With no selection, the only step is closing the dialog.
			try {
				DeviceDialog.dialog.dismiss();
			} catch (Exception e) {
			}
		}
	}
}
