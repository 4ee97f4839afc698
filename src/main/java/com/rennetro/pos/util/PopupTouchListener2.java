/*
 * Closes the help popup when a touch on its content view is released, restoring the trigger
 * button's down icon first. Returning true consumes each touch event this listener receives.
 */
package com.rennetro.pos.util;

import android.view.MotionEvent;
import android.view.View;

final class PopupTouchListener2 implements View.OnTouchListener {

	final HelpPopupWindow popupWindow;

	PopupTouchListener2(HelpPopupWindow helpPopupWindow) {
		popupWindow = helpPopupWindow;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		popupWindow.popupView.findViewById(
				ResourceUtil.getResId(popupWindow.activity, "id", "pop_layout"))
				.getBottom();
		if (event.getAction() == MotionEvent.ACTION_UP) {
			popupWindow.triggerButton.setBackgroundResource(ResourceUtil.getResId(
					popupWindow.activity, "drawable", "icon_down"));
			popupWindow.dismiss();
		}
		return true;
	}
}
