/*
 * Switches GetDeviceIdActivity between screens according to the string form of each message's obj.
 * Absent or unplug events show the connect layout. A plug event starts the rotate animation and
 * scanning, and the waiting and dealing states show their own layouts. getDeviceId sets RESULT_OK
 * for the caller named by fromSource and finishes. The four error texts and any message with what
 * 9 show a long toast and close the activity.
 */
package com.rennetro.pos.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;
import com.rennetro.pos.AppConfig;
import com.rennetro.pos.util.ResourceUtil;

// 消息通知
final class DeviceMessageHandler extends Handler {
	final GetDeviceIdActivity activity;

	DeviceMessageHandler(GetDeviceIdActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message paramMessage) {
		System.out.println("handler******" + paramMessage.obj);
		// Every string branch checks obj for null before calling toString(). Matching is by string
		// form, so any obj whose toString() equals a key is handled.
		if ((paramMessage.obj != null)
				&& ("OnDeviceUnPresent".equals(paramMessage.obj.toString()))) {
			// 设备未连接
			activity.setContentView(ResourceUtil.getIdentifier(activity.context, "layout", "connect_phone"));
		} else if ((paramMessage.obj != null)
				&& ("OnDeviceUnPlug".equals(paramMessage.obj.toString()))) {
			// 拔出设备
			activity.setContentView(ResourceUtil.getIdentifier(activity.context, "layout", "connect_phone"));
		}else if ((paramMessage.obj != null)
				&& ("OnDevicePlug".equals(paramMessage.obj.toString()))) {
			// 设备插入成功
			activity.setContentView(ResourceUtil.getIdentifier(activity.context, "layout", "detect_device"));
			activity.startRotateAnimation();
			activity.startScan();
		} else if ((paramMessage.obj != null)
				&& ("OnWaitingOper".equals(paramMessage.obj.toString()))) {
			// 等待操作
			activity.setContentView(ResourceUtil.getIdentifier(activity.context, "layout", "swiping"));
			GetDeviceIdActivity.startCardAnimation(activity);
		} else if ((paramMessage.obj != null)
				&& ("dealing".equals(paramMessage.obj.toString()))) {
			// While AppConfig.readerType is "Spos", the dealing screen is not shown and startImageFadeAnimation is
			// not called.
			if (!AppConfig.readerType.equals("Spos")) {
				// 正在操作
				activity.setContentView(ResourceUtil.getIdentifier(activity.context, "layout", "dealing"));
				GetDeviceIdActivity.startImageFadeAnimation(activity);
			}
		} else if ((paramMessage.obj != null)
				&& (paramMessage.obj.toString().equals("getDeviceId"))) {
			// 成功获取设备号后按来源页面返回结果
			System.out.println("getDeviceId$$$$$$$" + activity.fromSource);
			// -1 is Activity.RESULT_OK. When fromSource matches none of the three names, no result
			// is set and the activity stays open.
			if (activity.fromSource.equals("AuthInfoActivity1")) {
				// setResult only carries this intent back to whoever started the activity; it does
				// not launch the named class.
				Intent intent = new Intent(activity,
						AuthInfoActivity1.class);
				activity.setResult(-1, intent);
				activity.finish();
			} else if (activity.fromSource.equals("MyDevicesActivity")) {
				Intent intent = new Intent(activity,
						MyDevicesActivity.class);
				activity.setResult(-1, intent);
				activity.finish();
			} else if (activity.fromSource.equals("DeviceTypeListActivity")) {
				Intent intent = new Intent(activity,
						DeviceTypeListActivity.class);
				activity.setResult(-1, intent);
				activity.finish();
			}
		} else if ((paramMessage.obj != null)
				&& ("操作超时".equals(paramMessage.obj.toString()))) {
			Toast.makeText(activity, paramMessage.obj.toString(),
					Toast.LENGTH_LONG).show();
			activity.finish();
		} else if ((paramMessage.obj != null)
				&& ("设备异常".equals(paramMessage.obj.toString()))) {
			Toast.makeText(activity, paramMessage.obj.toString(),
					Toast.LENGTH_LONG).show();
			activity.finish();
		} else if ((paramMessage.obj != null)
				&& ("未能获取到终端号".equals(paramMessage.obj.toString()))) {
			Toast.makeText(activity, paramMessage.obj.toString(),
					Toast.LENGTH_LONG).show();
			activity.finish();
		} else if ((paramMessage.obj != null)
				&& ("未能连接到蓝牙".equals(paramMessage.obj.toString()))) {
			Toast.makeText(activity, paramMessage.obj.toString(),
					Toast.LENGTH_LONG).show();
			activity.finish();
		} else if (paramMessage.what == 9) {
			Toast.makeText(activity, paramMessage.obj.toString(),
					Toast.LENGTH_LONG).show();
			activity.finish();
		}
	}
}
