/*
 * Dialog button handler that only dismisses its dialog and leaves ToolsActivity running unchanged.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;

final class ToolsDismissListener implements DialogInterface.OnClickListener
{
	final ToolsActivity toolsActivity;

	ToolsDismissListener(ToolsActivity toolsActivity)
	{
		this.toolsActivity = toolsActivity;
	}

	@Override
	public final void onClick(DialogInterface paramDialogInterface, int paramInt)
	{
		paramDialogInterface.dismiss();
	}
}
