/*
 * When run, sends an empty message with what 1 to WelcomeActivity's delayHandler, which handles it
 * on that handler's thread.
 */
package com.rennetro.pos.activity;

final class WelcomeRunnable implements Runnable
{
	final WelcomeActivity welcomeActivity;

	WelcomeRunnable(WelcomeActivity welcomeActivity)
	{
		this.welcomeActivity = welcomeActivity;
	}

	@Override
	public final void run()
	{
		this.welcomeActivity.delayHandler.sendEmptyMessage(1);
	}
}
