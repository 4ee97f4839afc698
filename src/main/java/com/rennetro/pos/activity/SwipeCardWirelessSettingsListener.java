/*
 * Dialog button handler that dismisses the dialog and opens the system wireless settings screen
 * through the WIRELESS_SETTINGS action. SwipeCardActivity stays open underneath.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;
import android.content.Intent;

final class SwipeCardWirelessSettingsListener implements DialogInterface.OnClickListener
{
	final SwipeCardActivity swipeCardActivity;

	SwipeCardWirelessSettingsListener(SwipeCardActivity swipeCardActivity)
	{
		this.swipeCardActivity = swipeCardActivity;
	}

	@Override
	public final void onClick(DialogInterface paramDialogInterface, int paramInt)
	{
		paramDialogInterface.dismiss();
		this.swipeCardActivity.startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
	}
}
