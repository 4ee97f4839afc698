/*
 * Handler for LoginActivity that shows each message's obj as a short toast and logs the same text
 * at error level. Every message must carry a non-null obj.
 */
package com.rennetro.pos.activity;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

final class LoginMessageHandler extends Handler {
	
	final LoginActivity activity;
	
	LoginMessageHandler(LoginActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
		Log.e("LoginActivity", msg.obj.toString());
	}
}
