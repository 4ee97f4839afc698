/*
 * Sole button of the update dialog without a cancel option; pressing it begins the download via
 * AppUpdater.startDownload.
 */
package com.rennetro.pos.util;

import android.content.DialogInterface;

final class UpdateDownloadListener implements
		DialogInterface.OnClickListener {

	final AppUpdater updater;

	UpdateDownloadListener(AppUpdater appUpdater) {
		updater = appUpdater;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		updater.startDownload();
	}
};
