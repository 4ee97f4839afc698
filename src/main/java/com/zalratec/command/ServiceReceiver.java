package com.zalratec.command;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * CardCommander's HEADSET_PLUG receiver: reports a plug with a microphone as the reader plugged
 * in, anything else as unplugged.
 */
final class ServiceReceiver extends BroadcastReceiver {
	final CardCommander commander;

	ServiceReceiver(CardCommander commander) {
		this.commander = commander;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
			return;
		}
		int state = intent.getIntExtra("state", 0);
		int microphone = intent.getIntExtra("microphone", 0);
		commander.log.info("HEADSET_PLUG state=" + state + " microphone=" + microphone);
		if (state == 1 && microphone == 1) {
			commander.listener.onDevicePlug();
		} else {
			commander.listener.onDeviceUnPlug();
		}
	}
}
