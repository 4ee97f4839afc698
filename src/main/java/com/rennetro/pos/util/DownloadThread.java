/*
 * Runs the download and install on a separate thread: it saves the APK, waits three seconds, hands
 * the file to installApk and closes the progress dialog. Any exception, including a failed
 * download or a bad fileSize, closes the dialog and posts a network-error toast to the UI thread
 * via runOnUiThread.
 */
package com.rennetro.pos.util;

import android.app.ProgressDialog;
import android.widget.Toast;

import java.io.File;

final class DownloadThread extends Thread {

	final AppUpdater updater;
	private final ProgressDialog progressDialog;

	DownloadThread(AppUpdater appUpdater, ProgressDialog progressDialog) {
		updater = appUpdater;
		this.progressDialog = progressDialog;
	}

	@Override
	public final void run() {
		try {
			File file = AppUpdater.downloadApk(
					AppUpdater.downloadUrl, progressDialog);
			sleep(3000L);
			updater.installApk(file);
			progressDialog.dismiss();// 结束掉进度条对话框
		} catch (Exception e) {
			e.getMessage();
			progressDialog.dismiss();
			updater.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(updater.activity, "网络连接出错，请检查您的网络", Toast.LENGTH_LONG).show();
				}
			});
		}
	}
}
