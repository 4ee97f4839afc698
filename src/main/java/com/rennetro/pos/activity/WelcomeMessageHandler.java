/*
 * Any message, whatever its what or obj, makes WelcomeActivity move on by calling navigateNext.
 */
package com.rennetro.pos.activity;

import android.os.Handler;
import android.os.Message;

final class WelcomeMessageHandler extends Handler
{
	final WelcomeActivity welcomeActivity;

	WelcomeMessageHandler(WelcomeActivity welcomeActivity)
	{
		this.welcomeActivity = welcomeActivity;
	}

	@Override
	public final void handleMessage(Message paramMessage)
	{
		this.welcomeActivity.navigateNext();
	}
}
