package com.rennetro.pos.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 监听耳机孔刷卡器的插拔，记录在收取押金界面的 collected 上。
 */
final class HeadsetReceiver extends BroadcastReceiver {
	final CollectDepositeActivity collectDepositeActivity;

	HeadsetReceiver(CollectDepositeActivity collectDepositeActivity) {
		this.collectDepositeActivity = collectDepositeActivity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
			this.collectDepositeActivity.collected = intent.getIntExtra("state", 0) == 1;
		} else {
			this.collectDepositeActivity.collected = false;
		}
	}
}
