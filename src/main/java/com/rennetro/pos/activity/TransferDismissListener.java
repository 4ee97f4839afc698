/*
 * View click handler that dismisses the Dialog given at construction. It isn't a dialog-button
 * listener, so it can go on any view.
 */
package com.rennetro.pos.activity;

import android.app.Dialog;
import android.view.View;

final class TransferDismissListener implements View.OnClickListener
{
	private final Dialog dialog;
	final TransferActivity transferActivity;

	TransferDismissListener(TransferActivity transferActivity, Dialog dialog)
	{
		this.transferActivity = transferActivity;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View paramView)
	{
		this.dialog.dismiss();
	}
}
