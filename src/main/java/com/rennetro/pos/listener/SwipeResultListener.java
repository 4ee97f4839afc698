package com.rennetro.pos.listener;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cylalix.codec.HexUtil;
import com.cylalix.pinpad.PinpadListener;
import com.rennetro.pos.AppConfig;

import java.util.HashMap;

/**
 * 天喻刷卡器 listener：卡片数据、密码密文和MAC写入AppConfig，由签到和交易任务等待读取。
 * 回调在调用刷卡器的线程上执行，界面消息经handler发出。
 */
public final class SwipeResultListener implements PinpadListener {
	private static final String TAG = "SwipeResultListener";

	private Handler handler;

	public SwipeResultListener(Handler handler) {
		this.handler = handler;
	}

	/** 断开刷卡器的结果：断开后需重新连接并签到 */
	@Override
	public void onChecked(boolean state) {
		Log.d(TAG, "disconnect:" + state);
		if (state) {
			AppConfig.tyConnected = false;
			AppConfig.signedIn = false;
		}
	}

	@Override
	public void onOpened(boolean deviceInfo) {
		if (!deviceInfo) {
			Message msg = new Message();
			msg.obj = "未能连接到蓝牙";
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onMac(byte[] mac) {
		if (mac == null) {
			fail("计算MAC失败");
			return;
		}
		AppConfig.mac = HexUtil.toHex(mac).toUpperCase();
	}

	/**
	 * 刷卡成功时写入：pan卡号、trackData二磁道密文、icData IC卡数据、panSeqNo卡片序列号、
	 * pinBlock密码密文。刷卡器未带回密码时（刷卡头）通知界面输入密码。
	 */
	@Override
	public void onResult(HashMap resultData) {
		if (resultData == null || !"9000".equals(resultData.get("errorCode"))) {
			Log.d(TAG, "swipe failed:" + (resultData == null ? null : resultData.get("errorCode")));
			fail("刷卡失败");
			return;
		}
		AppConfig.pan = valueOf(resultData, "cardNumber");
		AppConfig.icData = valueOf(resultData, "icData");
		AppConfig.panSeqNo = valueOf(resultData, "cardSeqNum");
		String pin = valueOf(resultData, "pin");
		if (pin.length() > 0) {
			AppConfig.pinBlock = pin;
		}
		AppConfig.trackData = valueOf(resultData, "encTrack2Ex");
		if (pin.length() == 0) {
			Message msg = new Message();
			msg.obj = "TYPosSwipe";
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onFlags(boolean[] flags) {
		if (flags == null || flags.length < 3 || !(flags[0] && flags[1] && flags[2])) {
			Log.d(TAG, "update work keys failed");
		}
	}

	private static String valueOf(HashMap resultData, String key) {
		Object value = resultData.get(key);
		return value == null ? "" : value.toString();
	}

	/** what 9：取消签到和交易任务，提示后关闭界面 */
	private void fail(String reason) {
		handler.sendMessage(handler.obtainMessage(9, reason));
	}
}
