/*
 * Receives device-found and Bluetooth state callbacks and applies them to GetDeviceIdActivity.
 * Found devices are merged into deviceList by address, and the adapter is then refreshed. State
 * codes update labels, restart scanning or prompt the user to enable Bluetooth.
 */
package com.rennetro.pos.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;
import zenmeza.qpos.bluetooth.DeviceInfo;
import zenmeza.qpos.packet.Listener;

/**
 * Keeps activity.deviceList and the scan UI in step with Bluetooth callbacks.
 */
final class DeviceStateListener implements Listener {
		final GetDeviceIdActivity activity;

		  DeviceStateListener(GetDeviceIdActivity activity) {
		    this.activity = activity;
		  }

		// 已在列表中的设备更新信息，否则加入列表
		@Override
		public final void onDeviceFound(DeviceInfo device) {
			int i = 0;
			// The linear search by address keeps deviceList free of duplicates. A known device has
			// its name, RSSI and bond state overwritten in place, and i marks the match so the
			// device is not appended again.
			for (int j = 0; j < activity.deviceList.size(); j++) {
				if (device.getAddress().equals(
						((DeviceInfo)activity.deviceList.get(j)).getAddress())) {
					((DeviceInfo)activity.deviceList
							.get(j)).setName(device.getName());
					((DeviceInfo)activity.deviceList
							.get(j)).setRssi(device.getRssi());
					((DeviceInfo)activity.deviceList
							.get(j)).setBondState(device.getBondState());
					i = 1;
					break;
				}
			}
			if (i == 0)
				activity.deviceList.add(device);
			activity.deviceAdapter
					.notifyDataSetChanged();
		}

		@Override
		public final void onStateChanged(int paramInt) {
			System.out.println("state" + paramInt);
			switch (paramInt) {
			case 7940:
				activity.deviceText
						.setText("正在搜索，一般情况大约12秒结束...");
				break;
			case 7937:
				activity.startScan();
				activity.dataLoadLayout.setVisibility(View.GONE);
				return;
			case 7938:
				activity.dataLoadText.setText("本机蓝牙正在关闭！");
				return;
			case 7936:
				activity.dataLoadText.setText("本机蓝牙正在打开！");
				return;
			case 7941:
				// Acts only while the spinner is not GONE, so the labels are reset once per scan.
				// An empty deviceList gets the no-devices text.
				if (activity.deviceProgress.getVisibility() != 8) {
					activity.deviceProgress.setVisibility(8);
					if (activity.deviceList.size() == 0)
						activity.deviceText.setText("设备列表:暂无设备");
					else
						activity.deviceText.setText("设备列表：");
					activity.scanButton.setText("扫描设备");
					return;
				}
				break;
			case 7939:
				System.out.println("CardReader.STATE_OFF");
				// Asks the user to enable Bluetooth. The answer returns under deviceRequestCode.
				Intent localIntent = new Intent(
						"android.bluetooth.adapter.action.REQUEST_ENABLE");
				activity.startActivityForResult(localIntent,
						activity.deviceRequestCode);
				activity.dataLoadLayout.setVisibility(View.GONE);
				return;
			case 7682:
				// Duration 0 is Toast.LENGTH_SHORT.
				Toast.makeText(activity, "蓝牙状态未知！", 0).show();
			}
		}
	}
