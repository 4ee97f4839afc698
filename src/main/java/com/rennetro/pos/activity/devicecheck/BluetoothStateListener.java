/*
 * Handles reader state callbacks and found devices for DectectDeviceActivity. Each state code
 * becomes a status text, a connect call, or a request to enable Bluetooth. The activity's device
 * list is kept free of duplicate addresses and is shared with its adapter, which is refreshed
 * after every found device.
 */
package com.rennetro.pos.activity.devicecheck;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import zenmeza.qpos.bluetooth.DeviceInfo;
import zenmeza.qpos.packet.Listener;

final class BluetoothStateListener implements Listener {
	final DectectDeviceActivity activity;
	
	BluetoothStateListener(DectectDeviceActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onStateChanged(int state) {
		System.out.println("state" + state);
		switch (state) {
		case 7936:
			activity.loadingText.setText("本机蓝牙正在打开！");
			break;
		case 7938:
			activity.loadingText.setText("本机蓝牙正在关闭！");
			break;
		case 7937:
			activity.connectDevice();
			activity.loadingLayout.setVisibility(View.GONE);
			break;
		case 7940:
			activity.statusText.setText("正在搜索，一般情况大约12秒结束...");
			break;
		// Acts only while the scan spinner is still visible, so a repeat of this state leaves the
		// text and button alone.
		case 7941:
			if (activity.scanProgress.getVisibility() != View.GONE) {
				activity.scanProgress.setVisibility(View.GONE);
				if (activity.devices.size() == 0)
					activity.statusText.setText("设备列表:暂无设备");
				else
					activity.statusText.setText("设备列表：");
				activity.scanButton.setText("扫描设备");
			}
			break;
		case 7939:
			System.out.println("CardReader.STATE_OFF");
			// 请求打开蓝牙
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// The reply comes back to the activity's onActivityResult under blueToothResultCode.
			activity.startActivityForResult(intent, activity.blueToothResultCode);
			activity.loadingLayout.setVisibility(View.GONE);
			break;
		case 7682:
			Toast.makeText(activity, "蓝牙状态未知！", Toast.LENGTH_SHORT)
					.show();
			break;

		default:
			break;
		}
	}
	
	@Override
	public final void onDeviceFound(DeviceInfo device) {
		// Devices are matched by address. A known device has its name, RSSI and bond state updated
		// in place, so a second report for the same address keeps the list size unchanged. An
		// unknown device is appended.
		boolean result = false;
		for (int i = 0; i < activity.devices.size(); i++) {
			if (device.getAddress().equals(
					((DeviceInfo) activity.devices
							.get(i)).getAddress())) {
				((DeviceInfo) activity.devices.get(i))
						.setName(device.getName());
				((DeviceInfo) activity.devices.get(i))
						.setRssi(device.getRssi());
				((DeviceInfo) activity.devices.get(i))
						.setBondState(device.getBondState());
				result = true;
				break;
			}
		}
		if (!result)
			activity.devices.add(device);
		activity.adapter.notifyDataSetChanged();
	}
}
