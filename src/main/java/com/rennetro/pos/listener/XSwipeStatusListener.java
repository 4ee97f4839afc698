package com.rennetro.pos.listener;

import android.os.Handler;
import android.os.Message;

import com.rennetro.pos.AppConfig;
import com.zenmeza.xswipe.controller.XSwipeListener;

/**
 * 小刷卡头(Xpos) listener：刷卡成功后保存磁道和卡号，通知界面输入密码
 */
public final class XSwipeStatusListener implements XSwipeListener {

	private Handler handler;

	public XSwipeStatusListener(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onSwipeCard(String encTrack, String pan) {
		AppConfig.trackData = encTrack;
		AppConfig.pan = pan;
		Message msg = new Message();
		msg.obj = "xswipecard";
		handler.sendMessage(msg);
	}

	@Override
	public void onTimeout() {
		Message msg = new Message();
		msg.obj = "操作超时";
		handler.sendMessage(msg);
	}
}
