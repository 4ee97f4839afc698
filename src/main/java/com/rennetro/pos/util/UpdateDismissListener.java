/*
 * OK button of the already-up-to-date notice; it only closes the dialog and starts no other flow.
 */
package com.rennetro.pos.util;

import android.content.DialogInterface;

final class UpdateDismissListener implements DialogInterface.OnClickListener {

	final AppUpdater updater;

	UpdateDismissListener(AppUpdater appUpdater) {
		updater = appUpdater;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
