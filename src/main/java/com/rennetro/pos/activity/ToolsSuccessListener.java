/*
 * Dialog button handler that dismisses the dialog, sets RESULT_OK (-1) and finishes ToolsActivity,
 * so the caller receives a success result.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;

final class ToolsSuccessListener implements DialogInterface.OnClickListener
{
	final ToolsActivity toolsActivity;

	ToolsSuccessListener(ToolsActivity toolsActivity)
	{
		this.toolsActivity = toolsActivity;
	}

	@Override
	public final void onClick(DialogInterface paramDialogInterface, int paramInt)
	{
		paramDialogInterface.dismiss();
		this.toolsActivity.setResult(-1);
		this.toolsActivity.finish();
	}
}
