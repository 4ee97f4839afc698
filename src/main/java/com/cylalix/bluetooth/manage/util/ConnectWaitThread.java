/*
 * Waits up to 8000 ms after a successful connect call for DeviceDialog.connected, which the ACL
 * broadcast sets, then closes the dialog and sends message 2, or sends message 3 on timeout.
 */
package com.cylalix.bluetooth.manage.util;

import android.os.SystemClock;

final class ConnectWaitThread extends Thread {

	final ConnectThread connectThread;

	ConnectWaitThread(ConnectThread t) {
		connectThread = t;
	}

	public final void run() {
		long connectingTime = 8000L;

		long startTime = SystemClock.elapsedRealtime();
		while ((SystemClock.elapsedRealtime() - startTime) <= connectingTime) {
			if (DeviceDialog.connected) {
				try {
					DeviceDialog.dialog.dismiss();
				} catch (Exception e) {
				}
				connectThread.listener.owner.handler.obtainMessage(2, "蓝牙连接成功").sendToTarget();
				return;
			}
		}
		connectThread.listener.owner.handler.obtainMessage(3, "蓝牙连接失败").sendToTarget();
	}
}
