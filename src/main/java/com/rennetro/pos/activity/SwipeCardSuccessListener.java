/*
 * Dialog button handler that dismisses the dialog, sets the result to RESULT_OK (-1) and finishes
 * SwipeCardActivity, so the caller receives a success result.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;

final class SwipeCardSuccessListener implements DialogInterface.OnClickListener
{
	final SwipeCardActivity swipeCardActivity;

	SwipeCardSuccessListener(SwipeCardActivity swipeCardActivity)
	{
		this.swipeCardActivity = swipeCardActivity;
	}

	@Override
	public final void onClick(DialogInterface paramDialogInterface, int paramInt)
	{
		paramDialogInterface.dismiss();
		this.swipeCardActivity.setResult(-1);
		this.swipeCardActivity.finish();
	}
}
