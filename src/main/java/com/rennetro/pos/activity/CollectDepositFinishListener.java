/*
 * Dialog button handler that dismisses the dialog and then finishes CollectDepositeActivity,
 * closing the screen that showed it.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;

final class CollectDepositFinishListener implements DialogInterface.OnClickListener
{
	final CollectDepositeActivity collectDepositeActivity;

	CollectDepositFinishListener(CollectDepositeActivity collectDepositeActivity)
	{
		this.collectDepositeActivity = collectDepositeActivity;
	}

	@Override
	public final void onClick(DialogInterface paramDialogInterface, int paramInt)
	{
		paramDialogInterface.dismiss();
		this.collectDepositeActivity.finish();
	}
}
