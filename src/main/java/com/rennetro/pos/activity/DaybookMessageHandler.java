/*
 * Routes messages on the handler's thread to DaybookActivity. An obj whose text is "setAdapter"
 * calls showRecords and one whose text is "notifyData" calls refreshRecords. Any other obj, or a
 * null one, is only printed.
 */
package com.rennetro.pos.activity;

import android.os.Handler;
import android.os.Message;

final class DaybookMessageHandler extends Handler
{
	final DaybookActivity daybookActivity;

	DaybookMessageHandler(DaybookActivity daybookActivity)
	{
		this.daybookActivity = daybookActivity;
	}

	@Override
	public final void handleMessage(Message paramMessage)
	{
		System.out.println("handler******" + paramMessage.obj);
		if ((paramMessage.obj != null) && ("setAdapter".equals(paramMessage.obj.toString()))) {
			this.daybookActivity.showRecords();
		}
		if ((paramMessage.obj != null) && ("notifyData".equals(paramMessage.obj.toString()))) {
			this.daybookActivity.refreshRecords();
		}
	}
}
