/*
 * Switches GetCardNoActivity's layout as reader events arrive as message text. "Unplugged" or
 * "absent" shows connect_phone; "plugged" shows detect_device with a rotation; "waiting" shows
 * swiping with a card animation; "dealing" shows a fading image. The timeout and device-error
 * texts are shown as a toast, and then the activity finishes. The texts differ, so a message
 * matches at most one branch.
 */
package com.rennetro.pos.activity;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.util.ResourceUtil;

final class GetCardNoMessageHandler extends Handler
{
	final GetCardNoActivity getCardNoActivity;

	GetCardNoMessageHandler(GetCardNoActivity getCardNoActivity)
	{
		this.getCardNoActivity = getCardNoActivity;
	}

	@Override
	public final void handleMessage(Message message)
	{
		System.out.println("handler******" + message.obj);
		// A null obj matches no branch, because each test checks for null before calling toString.
		if ((message.obj != null) && ("OnDeviceUnPresent".equals(message.obj.toString()))) {
			this.getCardNoActivity.setContentView(ResourceUtil.getResourceId(this.getCardNoActivity.context, "layout", "connect_phone"));
		}
		if ((message.obj != null) && ("OnDeviceUnPlug".equals(message.obj.toString()))) {
			this.getCardNoActivity.setContentView(ResourceUtil.getResourceId(this.getCardNoActivity.context, "layout", "connect_phone"));
		}
		if ((message.obj != null) && ("OnDevicePlug".equals(message.obj.toString())))
		{
			this.getCardNoActivity.setContentView(ResourceUtil.getResourceId(this.getCardNoActivity.context, "layout", "detect_device"));
			// This is called after setContentView, so the new layout is already in place when the
			// animation starts.
			getCardNoActivity.startRotateAnimation();
		}
		if ((message.obj != null) && ("OnWaitingOper".equals(message.obj.toString())))
		{
			this.getCardNoActivity.setContentView(ResourceUtil.getResourceId(this.getCardNoActivity.context, "layout", "swiping"));
			GetCardNoActivity.startCardAnimation(getCardNoActivity);
		}
		// "dealing" is ignored while readerType is "Spos".
		if ((message.obj != null) && ("dealing".equals(message.obj.toString())) && (!AppConfig.readerType.equals("Spos")))
		{
			this.getCardNoActivity.setContentView(ResourceUtil.getResourceId(this.getCardNoActivity.context, "layout", "dealing"));
			GetCardNoActivity.startImageFadeAnimation(getCardNoActivity);
		}
		// The message text itself becomes the toast, shown with the long duration (1).
		if ((message.obj != null) && ("操作超时".equals(message.obj.toString())))
		{
			Toast.makeText(getCardNoActivity, message.obj.toString(), 1).show();
			getCardNoActivity.finish();
		}
		if ((message.obj != null) && ("设备异常".equals(message.obj.toString())))
		{
			Toast.makeText(getCardNoActivity, message.obj.toString(), 1).show();
			getCardNoActivity.finish();
		}
	}
}
