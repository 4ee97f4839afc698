/*
 * Confirm button of the update dialog that also offers cancel; it begins the download through
 * AppUpdater.startDownload.
 */
package com.rennetro.pos.util;

import android.content.DialogInterface;

final class DownloadConfirmListener implements
		DialogInterface.OnClickListener {

	final AppUpdater updater;

	DownloadConfirmListener(AppUpdater appUpdater) {
		updater = appUpdater;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		updater.startDownload();
	}
}
