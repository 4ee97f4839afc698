/*
 * Logs each message's toString at error level under the "TestActivity" tag and does nothing else
 * with it.
 */
package com.rennetro.pos.activity;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class TestMessageHandler extends Handler
{
	final TestActivity testActivity;
	
	TestMessageHandler(TestActivity signatureActivity)
	{
		this.testActivity = signatureActivity;
	}

	@Override
	public final void handleMessage(Message paramMessage)
	{
		Log.e("TestActivity", paramMessage.toString());
	}
}
