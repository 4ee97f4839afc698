/*
 * Dialog button handler that only dismisses its dialog and leaves SwipeCardActivity and its state
 * unchanged.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;

final class SwipeCardDismissListener implements DialogInterface.OnClickListener
{
	final SwipeCardActivity swipeCardActivity;

	SwipeCardDismissListener(SwipeCardActivity swipeCardActivity)
	{
		this.swipeCardActivity = swipeCardActivity;
	}

	@Override
	public final void onClick(DialogInterface paramDialogInterface, int paramInt)
	{
		paramDialogInterface.dismiss();
	}
}
