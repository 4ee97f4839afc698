/*
 * Dialog button handler that dismisses the dialog and opens the system wireless settings screen
 * through the WIRELESS_SETTINGS action. CollectDepositeActivity stays open underneath.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;
import android.content.Intent;

final class CollectDepositWirelessListener implements DialogInterface.OnClickListener
{
	final CollectDepositeActivity collectDepositeActivity;

	CollectDepositWirelessListener(CollectDepositeActivity collectDepositeActivity)
	{
		this.collectDepositeActivity = collectDepositeActivity;
	}

	@Override
	public final void onClick(DialogInterface paramDialogInterface, int paramInt)
	{
		paramDialogInterface.dismiss();
		this.collectDepositeActivity.startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
	}
}
