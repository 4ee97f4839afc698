/*
 * Key listener for the ticket page's loading dialog. The back key dismisses the dialog, and other
 * keys are left to default handling.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class ShowTicketKeyListener implements DialogInterface.OnKeyListener
{
	final ShowTicketWebViewClient owner;
	
	ShowTicketKeyListener(final ShowTicketWebViewClient owner)
	{
		this.owner = owner;
	}

	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dialog.dismiss();
			// Returning true consumes the back key; other keys return false and go on to default
			// handling.
			return true;
		}
		return false;
	}
}
