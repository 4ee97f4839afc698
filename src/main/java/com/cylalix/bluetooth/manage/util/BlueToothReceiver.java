/*
 * Relays Bluetooth broadcasts to a Handler and to DeviceDialog's shared connected flag: a found
 * device goes out as message 1 with the device, an ACL connect sets the flag, and an ACL
 * disconnect clears it and sends message 4.
 */
package com.cylalix.bluetooth.manage.util;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

public class BlueToothReceiver extends BroadcastReceiver {
	private Handler handler;

	public BlueToothReceiver(Handler h) {
		handler = h;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Bundle extras = intent.getExtras();
		
		// Every extra is logged at debug level, using its key as the log tag.
		Object[] lst = extras.keySet().toArray();
		for (int i = 0; i < lst.length; i++) {
			String keyName = lst[i].toString();
			Log.d(keyName, String.valueOf(extras.get(keyName)));
		}

		if(BluetoothDevice.ACTION_FOUND.equals(action))
		{
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			handler.obtainMessage(1, device).sendToTarget();
		}
		if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
		{
			DeviceDialog.connected = true;
		}
		if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
		{
			DeviceDialog.connected = false;
			handler.obtainMessage(4).sendToTarget();
		}
	}
	
}
