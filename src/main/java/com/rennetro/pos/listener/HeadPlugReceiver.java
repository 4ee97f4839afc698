package com.rennetro.pos.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

/**
 * Reports the audio jack's plug and unplug to the handler as "OnDevicePlug" / "OnDeviceUnPlug".
 */
public class HeadPlugReceiver extends BroadcastReceiver {

	private Handler handler;

	public HeadPlugReceiver(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Message msg = new Message();
		msg.obj = intent.getIntExtra("state", 0) == 1 ? "OnDevicePlug" : "OnDeviceUnPlug";
		handler.sendMessage(msg);
	}
}
