package com.rennetro.pos.device;

import android.os.Handler;

/**
 * Xpos 刷卡后读 IC 卡数据的线程。Xpos 的 SDK 没有读 IC 卡数据的接口，卡片数据已由刷卡监听器送回，
 * 这里没有别的事可做。
 */
public class IcCardDataThread extends Thread {
	private final Handler handler;

	public IcCardDataThread(Handler handler) {
		this.handler = handler;
	}
}
