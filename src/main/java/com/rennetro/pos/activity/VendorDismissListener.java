/*
 * Dialog button handler that only dismisses its dialog and leaves VendorActivity open and
 * unchanged.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;

final class VendorDismissListener implements DialogInterface.OnClickListener
{
	final VendorActivity vendorActivity;

	VendorDismissListener(VendorActivity paramVendorActivity)
	{
		this.vendorActivity = paramVendorActivity;
	}

	@Override
	public final void onClick(DialogInterface paramDialogInterface, int paramInt)
	{
		paramDialogInterface.dismiss();
	}
}
