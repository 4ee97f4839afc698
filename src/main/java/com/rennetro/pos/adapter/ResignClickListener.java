/*
 * Opens SignatureActivity so that one ticket from the re-sign list can be signed again. It passes
 * the row's amount as "cash" and a map holding only "LOGNO", and stores the row's picture path in
 * the static AppConfig.resignPicPath. It starts for a result with request code 100 on the
 * adapter's list activity, so that activity receives the result.
 */
package com.rennetro.pos.adapter;

import android.content.Intent;
import android.view.View;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.activity.SignatureActivity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

final class ResignClickListener implements View.OnClickListener {

	private final String logNo;
	private final String amount;
	private final String picPath;
	final ResignTicketAdapter adapter;

	ResignClickListener(ResignTicketAdapter adapter,String logNo, String picPath, String amount) {
		this.adapter = adapter;
		this.logNo = logNo;
		this.picPath = picPath;
		this.amount = amount;
	}

	@Override
	public final void onClick(View v) {
		Intent intent = new Intent();
		intent.setClass(adapter.activity, SignatureActivity.class);
		// LinkedHashMap is Serializable. The cast selects the Serializable overload of putExtra.
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("LOGNO", logNo);
		// This is one static field, so each click overwrites it, and only the last tapped row's
		// path is kept.
		AppConfig.resignPicPath = picPath;
		intent.putExtra("cash", amount);
		intent.putExtra("map", (Serializable) map);
		adapter.activity.startActivityForResult(intent, 100);
	}
}
