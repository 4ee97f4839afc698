/*
 * Dialog click handler that, for any button, starts the owning AboutActivity's stored intent from
 * that activity.
 */
package com.rennetro.pos.activity;

import android.content.DialogInterface;

final class AboutDialogClickListener implements DialogInterface.OnClickListener {
	
	final AboutActivity activity;
	
	AboutDialogClickListener(AboutActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.startActivity(activity.intent);
	}
}
