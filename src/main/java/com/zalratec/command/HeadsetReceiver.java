package com.zalratec.command;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * TerminalController's HEADSET_PLUG receiver: a plug with a microphone makes the terminal ready,
 * anything else absent. The sticky broadcast delivered at registration gives the first state.
 */
final class HeadsetReceiver extends BroadcastReceiver {
	final TerminalController controller;

	HeadsetReceiver(TerminalController controller, byte unused) {
		this.controller = controller;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
			return;
		}
		int state = intent.getIntExtra("state", 0);
		int microphone = intent.getIntExtra("microphone", 0);
		controller.logger.info("HEADSET_PLUG state=" + state + " microphone=" + microphone);
		if (state == 1 && microphone == 1) {
			controller.deviceState = TerminalController.stateReady;
			controller.listener.onDevicePlug();
		} else {
			controller.deviceState = TerminalController.stateAbsent;
			controller.listener.onDeviceUnPlug();
		}
	}
}
