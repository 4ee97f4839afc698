package com.rennetro.pos.activity;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Dismisses the dialog first, then opens the system wireless settings screen.
 */
final class WirelessSettingsClickListener implements DialogInterface.OnClickListener {
	
	final LoginActivity activity;

	WirelessSettingsClickListener(LoginActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
	}

}
