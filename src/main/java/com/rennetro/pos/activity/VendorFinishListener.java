/*
 * Dialog button handler that dismisses the dialog and then finishes VendorActivity, closing the
 * vendor screen.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;

final class VendorFinishListener implements DialogInterface.OnClickListener
{
	final VendorActivity vendorActivity;

	VendorFinishListener(VendorActivity paramVendorActivity)
	{
		this.vendorActivity = paramVendorActivity;
	}

	@Override
	public final void onClick(DialogInterface paramDialogInterface, int paramInt)
	{
		paramDialogInterface.dismiss();
		this.vendorActivity.finish();
	}
}
