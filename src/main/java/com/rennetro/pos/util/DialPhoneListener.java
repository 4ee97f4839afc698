/*
 * Confirm button of the help popup's call prompt; it starts the prepared ACTION_DIAL intent, which
 * opens the dialer with the number filled in.
 */
package com.rennetro.pos.util;

import android.content.DialogInterface;
import android.content.Intent;

final class DialPhoneListener implements DialogInterface.OnClickListener {

	final HelpPopupWindow popupWindow;
	private final Intent dialIntent;

	DialPhoneListener(HelpPopupWindow helpPopupWindow, Intent intent) {
		this.popupWindow = helpPopupWindow;
		dialIntent=intent;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		popupWindow.activity.startActivity(dialIntent);
	}
}
