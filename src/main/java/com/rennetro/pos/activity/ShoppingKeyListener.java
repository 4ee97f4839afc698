/*
 * Key listener for the shopping loading dialog. The back key dismisses the dialog, and every other
 * key is passed on.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class ShoppingKeyListener implements DialogInterface.OnKeyListener
{
	final ShoppingWebViewClient owner;
	
	ShoppingKeyListener(final ShoppingWebViewClient owner)
	{
		this.owner = owner;
	}

	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dialog.dismiss();
			// Returning true consumes the back key; other keys return false and get default
			// handling.
			return true;
		}
		return false;
	}
}
