/*
 * Provides the same start/stop scan toggle as CardNoScanToggleListener, acting on
 * GetDeviceIdActivity's fields. A hidden deviceProgress means no scan is running.
 */
package com.rennetro.pos.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;
import zenmeza.qpos.packet.PosController;

// 扫描点击事件处理器：开始或停止扫描蓝牙设备，蓝牙未打开时请求打开。
final class DeviceScanToggleListener implements View.OnClickListener {
	final GetDeviceIdActivity activity;

	DeviceScanToggleListener(GetDeviceIdActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View paramView) {
		if (activity.deviceProgress.getVisibility() != 0)
			if (PosController.startScan()) {
				activity.deviceProgress.setVisibility(0);
			}
			else {
				activity.deviceDialog.dismiss();
				// The raw action string equals BluetoothAdapter.ACTION_REQUEST_ENABLE. The user's
				// answer returns to the activity under deviceRequestCode.
				Intent localIntent = new Intent(
						"android.bluetooth.adapter.action.REQUEST_ENABLE");
				this.activity.startActivityForResult(localIntent,
						this.activity.deviceRequestCode);
			}
		else {
			// If stopScan fails, the spinner stays visible, so the next click tries to stop the
			// scan again.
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
