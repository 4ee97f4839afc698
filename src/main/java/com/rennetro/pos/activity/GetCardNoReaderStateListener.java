/*
 * Receives Bluetooth reader callbacks for GetCardNoActivity. Each found device is merged into
 * deviceList by address and the adapter is refreshed. State codes update status texts, request
 * that Bluetooth be enabled, start a scan or end one.
 */
package com.rennetro.pos.activity;

import android.content.Intent;
import android.widget.Toast;

import zenmeza.qpos.packet.Listener;
import zenmeza.qpos.bluetooth.DeviceInfo;

final class GetCardNoReaderStateListener implements Listener
{
	final GetCardNoActivity getCardNoActivity;
	
	GetCardNoReaderStateListener(GetCardNoActivity getCardNoActivity)
	{
		this.getCardNoActivity = getCardNoActivity;
	}

	@Override
	public final void onDeviceFound(DeviceInfo paramb)
	{
		int found = 0;
		int index = 0;
		// update a device already in the list, otherwise add it
		while (index < this.getCardNoActivity.deviceList.size())
		{
			// Devices match on address only. A match has its name, signal strength and bond state
			// overwritten in place, so the list holds one entry per address.
			if (!paramb.getAddress().equals(((DeviceInfo)this.getCardNoActivity.deviceList.get(index)).getAddress()))
			{
				index++;
				continue;
			}
			((DeviceInfo)this.getCardNoActivity.deviceList.get(index)).setName(paramb.getName());
			((DeviceInfo)this.getCardNoActivity.deviceList.get(index)).setRssi(paramb.getRssi());
			((DeviceInfo)this.getCardNoActivity.deviceList.get(index)).setBondState(paramb.getBondState());
			found = 1;
			break;
		}
		if (found == 0) {
			this.getCardNoActivity.deviceList.add(paramb);
		}
		// This runs on both paths, so the list view shows updates to existing entries as well as
		// new ones.
		this.getCardNoActivity.deviceAdapter.notifyDataSetChanged();
	}

	@Override
	public final void onStateChanged(int paramInt)
	{
		System.out.println("state" + paramInt);
		switch (paramInt)
		{
		case 7939 : 
			System.out.println("CardReader.STATE_OFF");
			// Asks the system to enable Bluetooth; the answer arrives under deviceRequestCode. 8
			// is View.GONE.
			Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
			this.getCardNoActivity.startActivityForResult(intent, this.getCardNoActivity.deviceRequestCode);
			this.getCardNoActivity.dataLoadLayout.setVisibility(8);
			break;
		case 7938: 
			this.getCardNoActivity.dataLoadText.setText("本机蓝牙正在关闭！");
			break;
		case 7936: 
			this.getCardNoActivity.dataLoadText.setText("本机蓝牙正在打开！");
			break;
		case 7937: 
			this.getCardNoActivity.startScan();
			this.getCardNoActivity.dataLoadLayout.setVisibility(8);
			break;
		case 7940: 
			this.getCardNoActivity.deviceText.setText("正在搜索，一般情况大约12秒结束...");
			break;
		case 7941: 
			// The progress view serves as the scan-running flag. Only the first 7941 that arrives
			// while it is visible ends the scan UI; later ones do nothing.
			if (this.getCardNoActivity.deviceProgress.getVisibility() != 8)
			{
				this.getCardNoActivity.deviceProgress.setVisibility(8);
				// An empty list after scanning shows the no-devices label instead of the plain
				// heading.
				if (this.getCardNoActivity.deviceList.size() == 0) {
					this.getCardNoActivity.deviceText.setText("设备列表:暂无设备");
				} else {
					this.getCardNoActivity.deviceText.setText("设备列表：");
				}
				this.getCardNoActivity.scanButton.setText("扫描设备");
				return;
			}
			break;
		case 7682: 
			Toast.makeText(getCardNoActivity, "蓝牙状态未知！", Toast.LENGTH_SHORT).show();
			break;
		}
	}
}
