/*
 * Toggles Bluetooth device scanning for GetCardNoActivity, using deviceProgress visibility as the
 * only record of whether a scan is running. A click while the spinner is hidden tries
 * PosController.startScan(). If that fails, it closes the device dialog and asks the user to
 * enable Bluetooth. A click while the spinner shows stops the scan and resets the list label and
 * button text.
 */
package com.rennetro.pos.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;
import zenmeza.qpos.packet.PosController;

// 扫描点击事件处理器：开始或停止扫描蓝牙设备，蓝牙未打开时请求打开。
final class CardNoScanToggleListener implements View.OnClickListener {
	final GetCardNoActivity activity;

	CardNoScanToggleListener(GetCardNoActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View paramView) {
		// 0 is View.VISIBLE, so a GONE or INVISIBLE spinner counts as no scan running.
		if (this.activity.deviceProgress.getVisibility() != 0)
			if (PosController.startScan()) {
				this.activity.deviceProgress.setVisibility(0);
			}else {
				this.activity.deviceDialog.dismiss();
				Intent localIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				activity.startActivityForResult(localIntent,
						activity.deviceRequestCode);
			}
		else {
			if (PosController.stopScan()) {
				this.activity.deviceProgress.setVisibility(8);
				if (activity.deviceList.size() == 0)
					this.activity.deviceText.setText("设备列表:暂无设备");
				else {
					this.activity.deviceText.setText("设备列表：");
				}
				activity.scanButton.setText("扫描设备");
			} else {
				this.activity.deviceText.setText("关闭扫描设备失败,请检测蓝牙是否打开！");
				Toast.makeText(this.activity, "关闭扫描设备失败,请检测蓝牙是否打开！",Toast.LENGTH_SHORT).show();
			}
		}
	}
}
