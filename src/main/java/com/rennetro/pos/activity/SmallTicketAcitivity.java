/*
 * Shows the details of one past transaction. onCreate binds every text view, fills time, card
 * number and the "logo" reference from the extras, then starts SmallTicketDetailTask with that
 * reference. fillTicket writes the merchant, type, amount, bank and device fields and keeps merNo.
 * Leaving by the back button or the back key sets RESULT_OK with an intent naming DaybookActivity.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorrerex.audio.decode.ByteUtil;
import com.rennetro.pos.task.SmallTicketDetailTask;
import com.rennetro.pos.util.ResourceUtil;

public class SmallTicketAcitivity extends Activity {

	private TextView merNameView;
	private TextView merNoView;
	private TextView typeView;
	private TextView timeView;
	private TextView cashView;
	private TextView logoNoView;
	private TextView cardNoView;
	private TextView cardBankNameView;
	private TextView deviceNoView;

	private String merNo;

	private String logo;

	private String date;

	private String cardNo;

	/**
	 * Writes directly to the views bound in onCreate, so it must run on the UI thread after
	 * onCreate.
	 */
	public final void fillTicket(String merName, String merNo, String type,
			String cash, String cardBankName, String deviceNo) {

		this.merNo = merNo;
		this.merNameView.setText(merName);
		this.merNoView.setText(merNo);
		this.typeView.setText(type);
		String temp = ByteUtil.formatAmount(cash);
		// 去掉末尾一个字符和"RMB"
		temp = temp.substring(0, temp.length() - 1);
		temp = temp.replace("RMB", "");
		temp = temp.trim();
		// A formatted value such as "RMB 12.50X" becomes "RMB 12.50", then " 12.50", then "12.50",
		// and is shown as "12.50元".
		this.cashView.setText(temp + "元");
		this.cardBankNameView.setText(cardBankName);
		this.deviceNoView.setText(deviceNo);
	}

	public void back(View v) {
		// The DaybookActivity target only travels back as result data; setResult does not start
		// that activity.
		Intent intent = new Intent(this, DaybookActivity.class);
		this.setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, DaybookActivity.class);
		this.setResult(Activity.RESULT_OK, intent);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(ResourceUtil.getResourceId(this, "layout",
				"layout_small_ticket"));

		this.merNameView = (TextView) findViewById(ResourceUtil.getResourceId(this, "id",
				"merName"));
		this.merNoView = (TextView) findViewById(ResourceUtil.getResourceId(this, "id",
				"merNo"));
		this.typeView = (TextView) findViewById(ResourceUtil.getResourceId(this, "id",
				"type"));
		this.timeView = (TextView) findViewById(ResourceUtil.getResourceId(this, "id",
				"time"));
		this.cashView = (TextView) findViewById(ResourceUtil.getResourceId(this, "id",
				"cash"));
		this.logoNoView = (TextView) findViewById(ResourceUtil.getResourceId(this, "id",
				"logoNo"));
		this.cardNoView = (TextView) findViewById(ResourceUtil.getResourceId(this, "id",
				"cardNo"));
		this.cardBankNameView = (TextView) findViewById(ResourceUtil.getResourceId(this,
				"id", "cardBankName"));
		this.deviceNoView = (TextView) findViewById(ResourceUtil.getResourceId(this, "id",
				"deviceNo"));

		// 获取传送数据
		date = this.getIntent().getExtras().getString("date");
		cardNo = this.getIntent().getExtras().getString("cardNo");
		logo = this.getIntent().getExtras().getString("logo");

		logoNoView.setText(logo);
		cardNoView.setText(cardNo);

		timeView.setText(date);

		// The task is given this activity and the logo reference; time, card number and reference
		// keep the values set just above.
		new SmallTicketDetailTask(this, logo).execute();

	}

}
