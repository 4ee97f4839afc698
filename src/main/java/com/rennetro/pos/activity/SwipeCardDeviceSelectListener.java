/*
 * List-dialog item handler that dismisses the dialog and passes deviceNames[which] to
 * SwipeCardActivity.startDeviceDetect. The array must follow the same order as the dialog's items.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;

final class SwipeCardDeviceSelectListener implements DialogInterface.OnClickListener
{
	private final String[] deviceNames;
	final SwipeCardActivity swipeCardActivity;

	SwipeCardDeviceSelectListener(SwipeCardActivity swipeCardActivity,String[] deviceName)
	{
		this.swipeCardActivity = swipeCardActivity;
		this.deviceNames = deviceName;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		this.swipeCardActivity.startDeviceDetect(this.deviceNames[which]);
	}
}
