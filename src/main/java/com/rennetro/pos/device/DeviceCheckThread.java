package com.rennetro.pos.device;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.listener.ErrorCodes;
import com.rennetro.pos.task.DeviceSigninTask;

/**
 * Xpos 已签到时直接发起刷卡；卡片数据由刷卡头的监听器送回。
 */
public class DeviceCheckThread extends Thread {
	private final Handler handler;
	private final Activity activity;

	public DeviceCheckThread(Handler handler, Activity activity) {
		this.handler = handler;
		this.activity = activity;
	}

	@Override
	public void run() {
		Message msg = new Message();
		msg.obj = "OnWaitingOper";
		handler.sendMessage(msg);
		int[] lens = new int[2];
		int ret = AppConfig.posManager.requestSwipeCard(DeviceSigninTask.cardBuffer, lens);
		if (ret != 0) {
			handler.sendMessage(handler.obtainMessage(9, "刷卡失败，错误码信息："
					+ ErrorCodes.messages.get(ret) + "~" + "错误码：" + ret));
		} else if (lens[0] <= 3) {
			handler.sendMessage(handler.obtainMessage(9, "小刷卡头电量过低"));
		}
	}
}
