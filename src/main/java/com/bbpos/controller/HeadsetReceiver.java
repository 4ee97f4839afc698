package com.bbpos.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Follows headset plug broadcasts for BBDeviceController. A headset without a microphone counts
 * as unplugged.
 */
final class HeadsetReceiver extends BroadcastReceiver {
	private final BBDeviceController controller;
	boolean stateKnown = false;
	boolean plugged = false;

	HeadsetReceiver(BBDeviceController controller) {
		this.controller = controller;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		stateKnown = true;
		plugged = intent.getIntExtra("state", 0) == 1 && intent.getIntExtra("microphone", 0) == 1;
		controller.onHeadsetStateChanged();
	}
}
