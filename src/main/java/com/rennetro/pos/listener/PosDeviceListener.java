package com.rennetro.pos.listener;

import android.os.Handler;
import android.os.Message;

import com.jhl.jhlblueconn.BluetoothStateListener;
import com.rennetro.pos.AppConfig;

/**
 * 锦弘霖蓝牙MPOS listener：终端号、工作密钥应答、刷卡数据和MAC写入AppConfig，由签到和交易任务等待读取
 */
public final class PosDeviceListener implements BluetoothStateListener {

	private Handler handler;

	public PosDeviceListener(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onConnected(String terminalNo) {
		AppConfig.terminalId = terminalNo;
	}

	@Override
	public void onConnectFailed() {
		Message msg = new Message();
		msg.obj = "未能连接到蓝牙";
		handler.sendMessage(msg);
	}

	@Override
	public void onWorkKeyResult(String code) {
		AppConfig.workKeyResult = code;
	}

	@Override
	public void onCardRead(String pan, String encTrack, String pinBlock) {
		AppConfig.pan = pan;
		AppConfig.trackData = encTrack;
		AppConfig.pinBlock = pinBlock;
	}

	@Override
	public void onMac(String mac) {
		AppConfig.mac = mac;
	}

	@Override
	public void onTimeout() {
		Message msg = new Message();
		msg.obj = "操作超时";
		handler.sendMessage(msg);
	}
}
