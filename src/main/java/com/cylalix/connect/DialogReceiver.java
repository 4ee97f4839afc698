/*
 * Shows the retry prompt when connectAudio broadcasts the "Dialog" action; the answer returns
 * through BtConnector's static flags.
 */
package com.cylalix.connect;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

final class DialogReceiver extends BroadcastReceiver{
	@SuppressWarnings("deprecation")
	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("Dialog")) {
			Log.e(BtConnector.logTag, "show dialog");
			// Built on the application context; cancel is off and the back key is consumed, so
			// only a button closes it and releases the waiting caller.
			AlertDialog.Builder alertdialog = new AlertDialog.Builder(context.getApplicationContext())
					.setTitle("提示")
					.setOnKeyListener(BtConnector.dialogKeyListener)
					.setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage("上次音频连接失败，是否重试连接？");
			alertdialog.setPositiveButton("确定", new ConfirmClickListener(context));
			alertdialog.setNegativeButton("取消", new CancelClickListener(context));
			AlertDialog alertDialog = alertdialog.create();
			// Without an activity the dialog needs an overlay window type:
			// TYPE_APPLICATION_OVERLAY from Android O on, TYPE_SYSTEM_ALERT before.
			alertDialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
					: WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
		}
	}
}
