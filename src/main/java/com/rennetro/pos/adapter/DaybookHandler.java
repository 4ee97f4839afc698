/*
 * Message handler tied to a DaybookAdapter; its handleMessage ignores every message it receives.
 */
package com.rennetro.pos.adapter;

import android.os.Handler;
import android.os.Message;

final class DaybookHandler extends Handler {
	final DaybookAdapter adapter;

	DaybookHandler(DaybookAdapter adapter) {
		super();
		this.adapter = adapter;
	}

	public final void handleMessage(Message msg) {
	}
}
