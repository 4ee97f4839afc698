/*
 * Dialog button handler that only finishes ShowTicketActivity; it doesn't dismiss the dialog
 * first, as most other handlers here do.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;

final class ShowTicketCancelListener implements DialogInterface.OnClickListener
{
	final ShowTicketActivity showTicketActivity;
	
	ShowTicketCancelListener(ShowTicketActivity showTicketActivity)
	{
		this.showTicketActivity = showTicketActivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		this.showTicketActivity.finish();
	}
}
