/*
 * Dialog button handler that opens a second dialog asking for a phone number. It inflates the
 * dailog_view layout and finds its dialogText field. The confirm button goes to
 * PhoneNumberConfirmListener and the cancel button to PhoneDialogCancelListener.
 */
package com.rennetro.pos.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.rennetro.pos.util.ResourceUtil;

final class ShowTicketPhoneDialogListener implements DialogInterface.OnClickListener
{
	final ShowTicketActivity showTicketActivity;
	
	ShowTicketPhoneDialogListener(ShowTicketActivity showTicketActivity)
	{
		this.showTicketActivity = showTicketActivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		AlertDialog.Builder customBuilder = new AlertDialog.Builder(this.showTicketActivity);
		int idRedEnvelopeHistoryName = ResourceUtil.getResourceId(this.showTicketActivity, "layout", "dailog_view");
		// The layout is inflated with a null parent, so the builder's setView attaches it.
		LinearLayout currentLinearLayout = (LinearLayout)
				((LayoutInflater)this.showTicketActivity.getSystemService("layout_inflater"))
				.inflate(idRedEnvelopeHistoryName, null);
		customBuilder.setView(currentLinearLayout);
		// The EditText is found before the dialog is shown and passed to the confirm handler,
		// which reads its text only when clicked.
		EditText dialogText = (EditText)currentLinearLayout.findViewById(
				ResourceUtil.getResourceId(this.showTicketActivity, "id", "dialogText"));
		customBuilder.setTitle("请输入手机号");
		customBuilder.setPositiveButton("确定", new PhoneNumberConfirmListener(this, dialogText));
		customBuilder.setNegativeButton("取消", new PhoneDialogCancelListener(this));
		customBuilder.show();
	}
}
