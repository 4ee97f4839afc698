/*
 * Touch handler that returns true for every event, so it consumes all touches on its view and none
 * reach the view's default handling.
 */
package com.rennetro.pos.activity;

import android.view.MotionEvent;
import android.view.View;

final class GetCardNoTouchListener implements View.OnTouchListener
{
	final GetCardNoActivity getCardNoActivity;
	
	GetCardNoTouchListener(GetCardNoActivity paramGetCardNoActivity)
	{
		this.getCardNoActivity = paramGetCardNoActivity;
	}

	@Override
	public final boolean onTouch(View paramView, MotionEvent paramMotionEvent)
	{
		return true;
	}
}
