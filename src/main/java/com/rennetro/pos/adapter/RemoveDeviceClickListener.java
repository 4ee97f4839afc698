/*
 * Sends an unbind request for the device at a fixed row position: it builds a JSON body from the
 * session phone number and that row's DEVICENO, then runs an UnbindDeviceTask with it against the
 * adapter's activity.
 */
package com.rennetro.pos.adapter;

import android.view.View;

import com.rennetro.pos.SessionManager;
import com.rennetro.pos.task.UnbindDeviceTask;
import com.rennetro.pos.util.NetworkUtil;

import java.util.LinkedHashMap;
import java.util.Map;

final class RemoveDeviceClickListener implements View.OnClickListener {
	final MyDeviceAdapter adapter;
	private final int position;

	RemoveDeviceClickListener(MyDeviceAdapter adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}

	public final void onClick(View arg0) {
		// LinkedHashMap keeps PHONENUMBER before DEVICENO in iteration order.
		LinkedHashMap<String, String> parm = new LinkedHashMap<String, String>();
		
		SessionManager.getInstance(this.adapter.activity);
		String phone = SessionManager.getPhoneNumber();
		parm.put("PHONENUMBER", phone);
		parm.put("DEVICENO",((String)((Map)this.adapter.items.get(this.position)).get("DEVICENO")).toString());
		
		String jsonString = NetworkUtil.toJsonString(parm);
		System.out.println("remove json*******"+jsonString);

		UnbindDeviceTask task = new UnbindDeviceTask(this.adapter.activity, jsonString);
		task.execute(new Void[0]);
	}
}
