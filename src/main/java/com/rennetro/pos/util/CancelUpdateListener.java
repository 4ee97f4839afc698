/*
 * Handles the cancel button of the optional-update dialog by resuming the screen's flow the same
 * way the up-to-date path does: the welcome screen moves on and the login screen saves loginParam,
 * while other screens just see the dialog close.
 */
package com.rennetro.pos.util;

import android.content.DialogInterface;

import com.rennetro.pos.activity.LoginActivity;
import com.rennetro.pos.activity.WelcomeActivity;

final class CancelUpdateListener implements
		DialogInterface.OnClickListener {

	final AppUpdater updater;

	CancelUpdateListener(AppUpdater appUpdater) {
		updater = appUpdater;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (updater.activityName.equals("welcomeActivity")) {
			((WelcomeActivity) updater.activity).navigateNext();
		} else if (updater.activityName.equals("LoginActivity")) {
			((LoginActivity) updater.activity).savePosType(AppUpdater.loginParam);
		}

	}
}
