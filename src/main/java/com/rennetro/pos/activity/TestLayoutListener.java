/*
 * Global-layout callback that sizes TestActivity's signature canvas once. On the first layout pass
 * it clears layoutReady and calls initCanvas with the measured width and height.
 */
package com.rennetro.pos.activity;

import android.view.ViewTreeObserver;

final class TestLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{
	final TestActivity testActivity;
	
	boolean layoutReady;
	
	TestLayoutListener(TestActivity testActivity)
	{
		this.testActivity = testActivity;
		this.layoutReady = true;
	}

	@Override
	public final void onGlobalLayout()
	{
		if (this.layoutReady)
		{
			this.layoutReady = false;
			this.testActivity.signatureView.initCanvas(this.testActivity.signatureView.getMeasuredWidth(),
					this.testActivity.signatureView.getMeasuredHeight());
		}
	}
	
}
