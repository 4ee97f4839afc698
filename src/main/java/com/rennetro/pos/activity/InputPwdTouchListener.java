/*
 * Touch handler that, on every touch event, builds a KeyboardHelper over the InputPwdActivity's
 * password input and shows it. It returns false, so the event is not consumed and still reaches
 * the view.
 */
package com.rennetro.pos.activity;

import android.view.MotionEvent;
import android.view.View;

import com.rennetro.pos.keyboard.KeyboardHelper;

final class InputPwdTouchListener implements View.OnTouchListener {
	
	final InputPwdActivity activity;
	
	InputPwdTouchListener(InputPwdActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		new KeyboardHelper(activity.activity, activity.context, activity.pwdInput).show();
		return false;
	}
}
