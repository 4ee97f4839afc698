/*
 * Dialog button handler that dismisses the dialog and then finishes TransferActivity, closing the
 * transfer screen as well.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;

final class TransferFinishListener implements DialogInterface.OnClickListener
{
	final TransferActivity transferActivity;

	TransferFinishListener(TransferActivity transferActivity)
	{
		this.transferActivity = transferActivity;
	}

	@Override
	public final void onClick(DialogInterface paramDialogInterface, int paramInt)
	{
		paramDialogInterface.dismiss();
		this.transferActivity.finish();
	}
}
