/*
 * Turns connection-lifecycle callbacks into UI feedback. Connecting and disconnecting open a
 * spinner through BluetoothManager.scanner, and connected, failed and disconnected close it, each
 * only while BluetoothState reports state 1. The three end events also show a short toast when
 * toast mode is 1. Found devices are recorded in BluetoothState and merged into DeviceDialog's
 * list, and a reset disables the adapter through the owning manager.
 */
package com.cylalix.bluetooth.manage;

import android.bluetooth.BluetoothDevice;
import android.widget.Toast;

import com.cylalix.bluetooth.manage.callback.BluetoothCallback;
import com.cylalix.bluetooth.manage.util.BluetoothState;
import com.cylalix.bluetooth.manage.util.DeviceDialog;

import java.util.Map;

final class ManagerCallback extends BluetoothCallback {
	final BluetoothManager manager;

	ManagerCallback(BluetoothManager bluetoothManager) {
		manager = bluetoothManager;
	}

	@Override
	public final void onConnected() {
		if (BluetoothState.isConnected()) {
			DeviceDialog.dismissProgress();
		}
		if (BluetoothState.isToastEnabled()) {
			Toast.makeText(manager.context, "蓝牙连接成功", 0).show();
		}
	}

	@Override
	public final void onDeviceFound(BluetoothDevice device) {
		BluetoothState.addDiscoveredDevice(device);
		// The whole accumulated map is passed each time; addDevices matches by address, so earlier
		// devices are updated rather than listed twice.
		Map devices = BluetoothState.getDiscoveredDevices();
		if (BluetoothState.isConnected()) {
			DeviceDialog.addDevices(devices);
			if (!DeviceDialog.dialog.isShowing()) {
				DeviceDialog.dialog.show();
			}
		} else {
			DeviceDialog.addDevices(devices);
		}
	}

	@Override
	public final void onConnectFailed() {
		if (BluetoothState.isConnected()) {
			DeviceDialog.dismissProgress();
		}
		if (BluetoothState.isToastEnabled()) {
			Toast.makeText(manager.context, "蓝牙连接失败", 0).show();
		}
	}

	@Override
	public final void onReset() {
		manager.disableAdapter();
	}

	@Override
	public final void onDisconnected() {
		// Reconnection is switched off on every disconnect, before any UI step.
		BluetoothState.reconnectEnabled = false;
		if (BluetoothState.isConnected()) {
			DeviceDialog.dismissProgress();
		}
		if (BluetoothState.isToastEnabled()) {
			Toast.makeText(manager.context, "蓝牙连接断开", 0).show();
		}
	}

	@Override
	public final void onConnecting() {
		if (BluetoothState.isConnected()) {
			BluetoothManager.scanner.showProgress("正在连接设备 ...");
		}
	}

	@Override
	public final void onDisconnecting() {
		if (BluetoothState.isConnected()) {
			BluetoothManager.scanner.showProgress("正在断开设备 ...");
		}
	}
}
