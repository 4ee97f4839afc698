/*
 * Checks for and installs app updates. showUpdateDialog picks a dialog from updateState, and its
 * buttons, through small listener classes, either close it, resume the screen's own flow, or call
 * startDownload, which shows a progress dialog and runs DownloadThread. That thread calls
 * downloadApk to save the APK to external storage, then installApk, which deletes the file instead
 * of installing it when its package name or signatures differ from the running app. Update details
 * sit in static fields shared by all instances and must be set before the dialog is shown.
 */
package com.rennetro.pos.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.activity.LoginActivity;
import com.rennetro.pos.activity.WelcomeActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

public final class AppUpdater {
	public static String versionCode;
	/**
	 * Expected APK size in bytes as a decimal string; downloadApk parses it, so a non-numeric
	 * value makes the download fail with NumberFormatException.
	 */
	public static String fileSize;
	public static String updateMessage;
	public static String downloadUrl;
	public static String loginParam;
	/**
	 * Selects the dialog in showUpdateDialog: "2", "1" or "0"; any other value shows nothing, and
	 * null throws there.
	 */
	public String updateState;
	Activity activity;
	String activityName;
	private static String apkFileName = String.valueOf(AppConfig.appName)+".apk";
	private static String currentVersion = null;

	public AppUpdater(Activity activity, String activityName) {
		this.activity = activity;
		this.activityName = activityName;
	}

	/**
	 * Streams the APK into the storage root while reporting progress in KiB, and returns the file,
	 * or null when external storage is not mounted. The nested finally blocks close the file, the
	 * streams and the connection in reverse order of opening, also when an IOException is thrown.
	 */
	public static File downloadApk(String downloadUrl, ProgressDialog progressDialog) throws IOException {
		String sdState = Environment.getExternalStorageState();
		if (sdState.equals(Environment.MEDIA_MOUNTED)) {
			// 通过连接传递的URL获取http连接
			HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
			try {
				// 设置超时时间为5秒钟
				conn.setConnectTimeout(5000);
				conn.connect();
				// Max and progress both count whole KiB, e.g. fileSize "2097152" gives a max of
				// 2048.
				progressDialog.setMax(Integer.parseInt(fileSize) / 1024);
				// 取得输入流
				InputStream is = conn.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				try {
					// 在存储卡根目录创建目标文件
					File apkFile = new File(Environment.getExternalStorageDirectory(), apkFileName);
					FileOutputStream fos = new FileOutputStream(apkFile);
					try {
						// 创建一个缓冲数组。
						byte[] buffer = new byte[1024];
						int progress = 0;
						int len;
						// 当没有读取到Input流的结尾的时候
						while ((len = bis.read(buffer)) != -1) {
							fos.write(buffer, 0, len);
							progress += len;
							// Integer division moves the bar only per full KiB: after 1500 bytes
							// it shows 1.
							progressDialog.setProgress(progress / 1024);
						}
					} finally {
						fos.close();
					}
					return apkFile;
				} finally {
					bis.close();
					is.close();
				}
			} finally {
				conn.disconnect();
			}
		} else {
			return null;
		}
	}

	public static String getVerCode(Context context, String packageName) {
		String verName = null;
		try {
			verName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return verName;
	}

	public final String getCurrentVersion() {
		currentVersion = getVerCode(activity, activity.getPackageName());
		return currentVersion;
	}

	// 安装Apk
	protected final void installApk(File apkFile) {
		// A downloaded file that fails the signature check is deleted and nothing is installed.
		if (apkFile != null && !hasSameSignature(apkFile)) {
			apkFile.delete();
			return;
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		String type = "application/vnd.android.package-archive";
		intent.setDataAndType(Uri.fromFile(apkFile), type);
		activity.startActivity(intent);
	}

	/**
	 * True only when the archive parses, declares the running app's package name and carries the
	 * same set of signing certificates as the installed copy.
	 */
	private boolean hasSameSignature(File apkFile) {
		PackageManager pm = activity.getPackageManager();
		String packageName = activity.getPackageName();
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(
				apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archiveInfo == null || archiveInfo.signatures == null
				|| archiveInfo.signatures.length == 0
				|| !packageName.equals(archiveInfo.packageName)) {
			return false;
		}
		try {
			PackageInfo installedInfo = pm.getPackageInfo(packageName,
					PackageManager.GET_SIGNATURES);
			if (installedInfo.signatures == null) {
				return false;
			}
			// Comparing HashSets ignores signature order and collapses duplicates, so the same
			// signers listed in a different order still match.
			return new HashSet<Signature>(Arrays.asList(installedInfo.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public final void showUpdateDialog() {

		// State "2": the welcome and login screens skip any dialog and continue their own flow;
		// any other activityName gets an up-to-date notice whose button only closes it. activity
		// must be of the class its name implies, or the cast fails.
		if (updateState.equals("2")) {
			if (activityName.equals("welcomeActivity")) {
				((WelcomeActivity) activity).navigateNext();
			} else if (activityName.equals("LoginActivity")) {
				((LoginActivity) activity).savePosType(loginParam);
			} else {
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						activity);
				dialog.setTitle("版本提示");
				dialog.setMessage("当前版本已是最新");
				dialog.setPositiveButton("确定",
						new UpdateDismissListener(this));
				dialog.show();
			}

		} else if (updateState.equals("1")) {
			// State "1" gives only a confirm button, which starts the download; there is no cancel
			// button back to the screen's flow.
			AlertDialog.Builder dialog = new AlertDialog.Builder(
					activity);
			dialog.setTitle("版本更新");
			dialog.setMessage(updateMessage);
			dialog.setPositiveButton("确定",
					new UpdateDownloadListener(this));
			dialog.show();
		} else if (updateState.equals("0")) {
			// State "0" adds a cancel button that resumes the welcome or login flow through
			// CancelUpdateListener.
			AlertDialog.Builder dialog = new AlertDialog.Builder(
					activity);
			dialog.setTitle("版本更新");
			dialog.setMessage(updateMessage);
			dialog.setPositiveButton("确定",
					new DownloadConfirmListener(this));
			dialog.setNegativeButton("取消",
					new CancelUpdateListener(this));
			dialog.show();

		}

	}

	/**
	 * DownloadThread dismisses this dialog whether the download succeeds or fails.
	 */
	protected final void startDownload() {
		ProgressDialog progressDialog = new ProgressDialog(activity);
		// 设置ProgressDialog 样式为长形样式
		progressDialog
				.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage("正在下载更新");
		progressDialog.show();
		new DownloadThread(this, progressDialog).start();
	}
}
