package com.rennetro.pos.receiver;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rennetro.pos.AppConfig;

/**
 * 天喻蓝牙刷卡器断开连接时，清掉已连接和已签到的标志，下次交易重新连接并签到。
 */
public class BlueToothDeviceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
			AppConfig.tyConnected = false;
			AppConfig.signedIn = false;
		}
	}
}
