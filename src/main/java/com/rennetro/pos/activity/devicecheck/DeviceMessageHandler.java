/*
 * Drives DectectDeviceActivity's screens from reader and task messages. The text in msg.obj is
 * compared with each known string in turn. The checks are independent, so one message runs every
 * branch it matches, which may swap layouts, start animations, connect, or open the PIN screen.
 * msg.what is checked last: only 9 cancels the connect task and the static request task, then
 * shows msg.obj as a toast and finishes; any other value just returns.
 */
package com.rennetro.pos.activity.devicecheck;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.activity.InputPwdActivity;
import com.rennetro.pos.device.IcCardDataThread;
import com.rennetro.pos.util.ResourceUtil;

final class DeviceMessageHandler extends Handler {
	final DectectDeviceActivity activity;
	
	DeviceMessageHandler(DectectDeviceActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		System.out.println("handler******" + msg.obj);
		if (msg.obj != null
				&& ("OnDeviceUnPresent".equals(msg.obj.toString()) || msg.obj
						.toString().equals("OnDeviceUnPlug"))) {
			activity.setContentView(ResourceUtil.getResourceId(activity.context, "layout",
					"connect_phone"));
		}

		if (msg.obj != null && "OnDevicePlug".equals(msg.obj.toString())) {
			activity.setContentView(ResourceUtil.getResourceId(activity.context, "layout",
					"detect_device"));
			activity.startRotateAnimation();
			activity.connectDevice();
		}

		if (msg.obj != null && "OnWaitingOper".equals(msg.obj.toString())) {
			DectectDeviceActivity.startSwipeAnimation(activity);
		}

		// Skipped when AppConfig.readerType is "Spos", which keeps the current layout.
		if (msg.obj != null && "dealing".equals(msg.obj.toString())
				&& !AppConfig.readerType.equals("Spos")) {
			activity.setContentView(ResourceUtil.getResourceId(activity.context, "layout",
					"dealing"));
			activity.startFadeAnimation();
		}
		// The card number is read from AppConfig.pan, so it has to be set before this message
		// arrives. The PIN screen's result returns under transferRequestCode.
		if (msg.obj != null && "xswipecard".equals(msg.obj.toString())) {
			if (AppConfig.autoLogin) {
				new IcCardDataThread(this).start();
			}
			Intent intent = new Intent();
			intent.setClass(activity, InputPwdActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("cardNo", AppConfig.pan);
			intent.putExtras(bundle);
			activity.startActivityForResult(intent,
					activity.transferRequestCode);
		}

		// Opens the same PIN screen, told apart only by the request code: cancelConsumeRequestCode
		// here, confirmDeviceRequestCode for TYPosSwipe.
		if (msg.obj != null && "MFposSwipe".equals(msg.obj.toString())) {
			Intent intent = new Intent();
			intent.setClass(activity, InputPwdActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("cardNo", AppConfig.pan);
			intent.putExtras(bundle);
			activity.startActivityForResult(intent, activity.cancelConsumeRequestCode);
		}
		if (msg.obj != null && "TYPosSwipe".equals(msg.obj.toString())) {
			Intent intent = new Intent();
			intent.setClass(activity, InputPwdActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("cardNo", AppConfig.pan);
			intent.putExtras(bundle);
			activity.startActivityForResult(intent,
					activity.confirmDeviceRequestCode);
		}
		// There is no return here, so the msg.what switch below still runs for this message.
		if (msg.obj != null && "操作超时".equals(msg.obj.toString())) {
			Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_LONG)
					.show();
			activity.finish();
		}
		// Returns early so the switch is not reached and finish() is not called a second time.
		if ((msg.obj != null && "设备异常".equals(msg.obj.toString()))
				|| (msg.obj != null && "未能连接到蓝牙".equals(msg.obj.toString()))) {
			Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_LONG)
					.show();
			activity.finish();
			return;
		}
		// Example: obj "OnDevicePlug" with what 0 swaps to the detect layout, starts the rotation
		// and connects, then returns here without finishing.
		switch (msg.what) {
		case 9:
			System.out.println("msg.what == 9");
			// 取消任务
			if (activity.connectTask != null) {
				System.out.println("signTask.cancel(true)");
				activity.connectTask.cancel(true);
			}
			if (DectectDeviceActivity.requestTask != null) {
				System.out.println("swipeCardTask.cancel");
				DectectDeviceActivity.requestTask.cancel(true);
			}
			break;
		default:
			return;
		}

		Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_LONG).show();
		activity.finish();
	}
}
