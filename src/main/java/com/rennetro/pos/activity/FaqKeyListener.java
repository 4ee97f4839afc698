/*
 * Key handler for the FAQ loading dialog. The back key (code 4) dismisses the dialog and returns
 * true to consume the event; every other key returns false and passes on.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class FaqKeyListener implements DialogInterface.OnKeyListener
{
	final FaqWebViewClient faqWebViewClient;
	
	FaqKeyListener(FaqWebViewClient faqWebViewClient)
	{
		this.faqWebViewClient = faqWebViewClient;
	}

	@Override
	public final boolean onKey(DialogInterface paramDialogInterface, int paramInt, KeyEvent paramKeyEvent)
	{
		boolean bool = false;
		if (paramInt == 4)
		{
			paramDialogInterface.dismiss();
			bool = true;
		}
		return bool;
	}
}
