/*
 * Stand-in for the JHL Bluetooth mPOS SDK's BluetoothConnController service, which no registry
 * serves: the Bluetooth link lives in this service, so BluetoothCommmanager connects only while
 * it runs; it answers GET_SERIVICE_STATUS_ACTION by noting that it is up.
 */
package com.jhl.jhlblueconn;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class BluetoothConnController extends Service {

	static volatile boolean running;

	private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			running = true;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
		registerReceiver(statusReceiver, new IntentFilter("GET_SERIVICE_STATUS_ACTION"));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(statusReceiver);
		running = false;
		BluetoothCommmanager.linkLost();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
