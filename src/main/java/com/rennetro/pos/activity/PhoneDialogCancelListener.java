/*
 * Cancel-button handler for the phone number dialog. It finishes the ShowTicketActivity held by
 * the owning ShowTicketPhoneDialogListener, which closes the ticket screen too.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;

final class PhoneDialogCancelListener implements DialogInterface.OnClickListener
{
	final ShowTicketPhoneDialogListener phoneDialogListener;

	PhoneDialogCancelListener(
			ShowTicketPhoneDialogListener phoneDialogListener)
	{
		this.phoneDialogListener = phoneDialogListener;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		this.phoneDialogListener.showTicketActivity.finish();
	}
}
