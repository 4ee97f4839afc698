/*
 * Toggles a Bluetooth device scan from one button, using the scan spinner's visibility as the only
 * record of whether a scan is running.
 */
package com.rennetro.pos.activity.devicecheck;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import zenmeza.qpos.packet.PosController;

final class ScanToggleListener implements View.OnClickListener {
	final DectectDeviceActivity activity;
	
	ScanToggleListener(DectectDeviceActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {
		if (activity.scanProgress.getVisibility() != View.VISIBLE) {
			// 开始扫描
			if (PosController.startScan()) {
				activity.scanProgress.setVisibility(View.VISIBLE);
			} else {
				// When the scan cannot start, the picker closes and Bluetooth enabling is
				// requested, with the reply returning under blueToothResultCode.
				activity.chooseDialog.dismiss();
				Intent intent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				activity.startActivityForResult(intent,
						activity.blueToothResultCode);
			}
		} else {
			// 关闭扫描
			if (PosController.stopScan()) {
				activity.scanProgress.setVisibility(View.GONE);
				if (activity.devices.size() == 0)
					activity.statusText.setText("设备列表:暂无设备");
				else
					activity.statusText.setText("设备列表：");
				activity.scanButton.setText("扫描设备");
			}else{
				// The spinner stays visible, so the next click tries to stop the scan again.
				activity.statusText.setText("关闭扫描设备失败,请检测蓝牙是否打开！");
				Toast.makeText(activity, "关闭扫描设备失败,请检测蓝牙是否打开！", Toast.LENGTH_SHORT)
				.show();
			}
		}
	}
}
