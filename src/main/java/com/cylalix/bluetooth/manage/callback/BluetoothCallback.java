package com.cylalix.bluetooth.manage.callback;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Turns the Bluetooth layer's messages into callbacks on the main thread. Message codes:
 * 1 device found (obj is the BluetoothDevice), 2 connected, 3 connect failed, 4 disconnected,
 * 5 reset, 6 connecting, 7 disconnecting.
 */
public abstract class BluetoothCallback extends Handler {

	public BluetoothCallback() {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			onDeviceFound((BluetoothDevice) msg.obj);
			break;
		case 2:
			onConnected();
			break;
		case 3:
			onConnectFailed();
			break;
		case 4:
			onDisconnected();
			break;
		case 5:
			onReset();
			break;
		case 6:
			onConnecting();
			break;
		case 7:
			onDisconnecting();
			break;
		default:
			super.handleMessage(msg);
			break;
		}
	}

	public abstract void onConnected();

	public abstract void onDeviceFound(BluetoothDevice device);

	public abstract void onConnectFailed();

	public abstract void onReset();

	public abstract void onDisconnected();

	public abstract void onConnecting();

	public abstract void onDisconnecting();
}
