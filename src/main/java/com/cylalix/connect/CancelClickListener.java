/*
 * Cancel handler of the retry dialog: it records a refusal before setting the answered flag that
 * releases connectAudio's polling loop, then unregisters the shared receiver.
 */
package com.cylalix.connect;

import android.content.Context;
import android.content.DialogInterface;

final class CancelClickListener implements android.content.DialogInterface.OnClickListener{
	final Context context;
	CancelClickListener(Context contexts){ context = contexts; }
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		BtConnector.dialogConfirmed = false;
		BtConnector.dialogAnswered = true;
		context.unregisterReceiver(BtConnector.dialogReceiver);
	}
}
