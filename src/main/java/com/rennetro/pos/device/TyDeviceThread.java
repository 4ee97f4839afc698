package com.rennetro.pos.device;

import android.os.Handler;
import android.os.Message;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.util.AmountUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * TYPos 已签到时直接发起交易；读到卡片数据后由SwipeResultListener通知界面输入密码。
 */
public class TyDeviceThread extends Thread {
	private final Handler handler;
	private final String amount;

	public TyDeviceThread(Handler handler, String amount) {
		this.handler = handler;
		this.amount = amount;
	}

	@Override
	public void run() {
		String time = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
		AppConfig.cardInfo = "";
		AppConfig.trackData = "";
		AppConfig.pinBlock = "";
		AppConfig.icData = "";
		Message msg = new Message();
		msg.obj = "OnWaitingOper";
		handler.sendMessage(msg);
		if (AppConfig.swipeFrom.equals("AccountBlanaceActivity")) {
			AppConfig.whtyDevice.queryCard("0", time, (byte) 0x31);
		} else {
			AppConfig.whtyDevice.queryCard(AmountUtil.toCents(amount), time, (byte) 0x00);
		}
	}
}
