/*
 * Returning true from onTouch consumes every touch event, so the view this is attached to never
 * handles touches itself.
 */
package com.rennetro.pos.activity;

import android.view.MotionEvent;
import android.view.View;

// 拦截所有触摸事件
final class TouchBlockListener implements View.OnTouchListener {
	final GetDeviceIdActivity activity;

	TouchBlockListener(GetDeviceIdActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
		return true;
	}
}
