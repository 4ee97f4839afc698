/*
 * Dialog button handler that dismisses the dialog and opens the system wireless settings screen
 * through the WIRELESS_SETTINGS action. TransferActivity stays open underneath.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;
import android.content.Intent;

final class TransferWirelessSettingsListener implements DialogInterface.OnClickListener
{
	final TransferActivity transferActivity;

	TransferWirelessSettingsListener(TransferActivity transferActivity)
	{
		this.transferActivity = transferActivity;
	}

	@Override
	public final void onClick(DialogInterface paramDialogInterface, int paramInt)
	{
		paramDialogInterface.dismiss();
		this.transferActivity.startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
	}
}
