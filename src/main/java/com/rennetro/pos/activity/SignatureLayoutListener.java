/*
 * Global-layout callback that sizes the signature canvas once. On the first layout pass it clears
 * layoutReady and calls initCanvas with the view's measured width and height; later passes are
 * ignored.
 */
package com.rennetro.pos.activity;

import android.view.ViewTreeObserver;

final class SignatureLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{
	final SignatureActivity signatureActivity;
	
	boolean layoutReady;
	
	SignatureLayoutListener(SignatureActivity signatureActivity)
	{
		this.signatureActivity = signatureActivity;
		this.layoutReady = true;
	}

	@Override
	public final void onGlobalLayout()
	{
		if (this.layoutReady)
		{
			this.layoutReady = false;
			this.signatureActivity.signatureView.initCanvas(this.signatureActivity.signatureView.getMeasuredWidth(),
					this.signatureActivity.signatureView.getMeasuredHeight());
		}
	}
	
}
