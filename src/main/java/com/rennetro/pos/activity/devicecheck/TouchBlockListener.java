/*
 * Consumes every touch on the view it is attached to by returning true, so the event goes no
 * further.
 */
package com.rennetro.pos.activity.devicecheck;

import android.view.MotionEvent;
import android.view.View;

final class TouchBlockListener implements View.OnTouchListener {
	final DectectDeviceActivity activity;
	
	TouchBlockListener(DectectDeviceActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		return true;
	}
}
