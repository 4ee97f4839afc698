/*
 * Confirm-button handler for the phone number dialog. It reads the typed number and shows a prompt
 * if the number is empty or fails Validator.isValidPhone. Otherwise it starts
 * SendTicketToPhoneTask with the ticket's logNo and date.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.rennetro.pos.task.SendTicketToPhoneTask;
import com.rennetro.pos.util.Validator;

final class PhoneNumberConfirmListener implements DialogInterface.OnClickListener
{
	private final EditText phoneText;
	final ShowTicketPhoneDialogListener phoneDialogListener;

	PhoneNumberConfirmListener(
			ShowTicketPhoneDialogListener phoneDialogListener,EditText paramEditText)
	{
		this.phoneDialogListener = phoneDialogListener;
		this.phoneText = paramEditText;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		String phoneNumber = this.phoneText.getText().toString();
		// The empty check comes first, so an empty field gets the enter-number prompt rather than
		// the invalid-number one.
		if (phoneNumber.equals("")) {
			Toast.makeText(this.phoneDialogListener.showTicketActivity, "请输入手机号", Toast.LENGTH_LONG).show();
		} else if (!Validator.isValidPhone(phoneNumber)) {
			Toast.makeText(this.phoneDialogListener.showTicketActivity, "请输入正确的手机号", Toast.LENGTH_LONG).show();
		} else {
			new SendTicketToPhoneTask(this.phoneDialogListener.showTicketActivity, this.phoneDialogListener.showTicketActivity.logNo, phoneNumber, this.phoneDialogListener.showTicketActivity.date)
			.execute(new Void[0]);
		}
	}
}
