/*
 * Shows each message's obj text as a short toast (0) over SignatureActivity. obj must not be null,
 * because toString is called on it directly.
 */
package com.rennetro.pos.activity;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

final class SignatureMessageHandler extends Handler
{
	final SignatureActivity signatureActivity;
	
	SignatureMessageHandler(SignatureActivity signatureActivity)
	{
		this.signatureActivity = signatureActivity;
	}

	@Override
	public final void handleMessage(Message paramMessage)
	{
		Toast.makeText(signatureActivity, paramMessage.obj.toString(), 0).show();
	}
}
