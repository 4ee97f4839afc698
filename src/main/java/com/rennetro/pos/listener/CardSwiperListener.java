/*
 * Forwards audio swiper callbacks to the Android log, the Logger and the Handler. Errors go out as
 * what 4 with "code:err" text. Waiting for a swipe, device search, plug and unplug post a status
 * text with the default what of 0. Swipe detection, decode start, decode errors and interruptions
 * are only logged.
 */
package com.rennetro.pos.listener;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lormeza.audio.SwipeListener;
import com.lormeza.util.Logger;

/**
 * 刷卡器监听
 *
 */
public final class CardSwiperListener implements SwipeListener {

	/**
	 * Records timeout, device search and plug events in addition to the Android log.
	 */
	private Logger swiper;
	private Handler handler;
	// KSN格式
	private KsnFormat ksnFormat = KsnFormat.KSN_ASCII;

	/**
	 * 构造
	 */
	public CardSwiperListener(Logger swiper,Handler handler) {
		this.swiper = swiper;
		this.handler =handler;
	}


	@Override
	public void onCardSwipeDetected() {
		Log.e("LormeZaListener", "onCardSwipeDetected");
	}

	@Override
	public void onError(int code, String err) {

		Log.e("LormeZaListener", "onError");
		// What 4 lets the handler tell an error from the what-0 status texts; for example, code 3
		// with "busy" posts "3:busy".
		Message msg = new Message();
		msg.what = 4;
		msg.obj = code+":"+err;
		handler.sendMessage(msg);
	}

	@Override
	public void onDecodeError() {
		Log.e("LormeZaListener", "onDecodeError");
	}

	@Override
	public void onInterrupted() {
		Log.e("LormeZaListener", "onInterrupted");
	}

	@Override
	public void onTimeout() {
		Log.e("LormeZaListener", "onTimeout");
		swiper.log("time out err");
	}

	@Override
	public void onDecodingStart() {
		Log.e("LormeZaListener", "onDecodingStart");
	}

	@Override
	public void onWaitingForCardSwipe() {
		Log.e("LormeZaListener", "onWaitingForCardSwipe");
		Message msg = new Message();
		msg.obj = "请刷卡";
		handler.sendMessage(msg);
	}

	@Override
	public void onWaitingForDevice() {
		Log.e("LormeZaListener", "onWaitingForDevice");
		swiper.log("查找设备中...");
		Message msg = new Message();
		msg.obj = "查找设备中...";
		handler.sendMessage(msg);
	}

	@Override
	public void onDevicePlugged() {
		Log.e("LormeZaListener", "onDevicePlugged");
		swiper.log("刷卡器插入手机");
		Message msg = new Message();
		msg.obj = "设备插入";
		handler.sendMessage(msg);
	}

	@Override
	public void onDeviceUnplugged() {
		Log.e("LormeZaListener", "onDeviceUnplugged");
		Message msg = new Message();
		msg.obj = "设备拔出";
		handler.sendMessage(msg);
	}
}
