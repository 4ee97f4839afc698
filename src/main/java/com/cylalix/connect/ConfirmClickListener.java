/*
 * Confirm handler of the retry dialog: it records acceptance before setting the answered flag that
 * releases connectAudio's polling loop, then unregisters the shared receiver.
 */
package com.cylalix.connect;

import android.content.Context;
import android.content.DialogInterface;

final class ConfirmClickListener implements android.content.DialogInterface.OnClickListener{
	final Context context;
	ConfirmClickListener(Context contexts){ context = contexts; }
	@Override
	public final void onClick(DialogInterface dialog, int which){
		BtConnector.dialogConfirmed = true;
		BtConnector.dialogAnswered = true;
		context.unregisterReceiver(BtConnector.dialogReceiver);
	}
}
