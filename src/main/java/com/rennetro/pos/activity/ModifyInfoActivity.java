/*
 * Shows the stored payout account name, number and bank from AppConfig and the session phone
 * number, and links to two edit screens. Both screens are started for result with request code 1.
 * When either returns RESULT_OK, this screen also returns RESULT_OK and closes, so the result
 * passes up to the screen below.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.SessionManager;
import com.rennetro.pos.util.ResourceUtil;

public class ModifyInfoActivity extends Activity {

	private TextView accountNameText;
	private TextView accountNumText;
	private TextView accountBankText;
	private TextView accountPheText;

	/**
	 * One Intent, created in onCreate, is reused; setClass retargets it before each launch.
	 */
	private Intent intent;

	public void back(View v) {
		finish();
	}

	public void modifyAccountInfo(View view){
		intent.setClass(this, ModifyAccoutInfoActivity.class);
		startActivityForResult(intent, 1);
	}
	
	public void modifyPheNumInfo(View view){
		intent.setClass(this, ModifyAccountPheActivity.class);
		startActivityForResult(intent, 1);
	}

	
	/**
	 * Any other result code leaves this screen open. The result Intent only names MyInfoActivity
	 * and carries no extras.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {

				Intent intent = new Intent(this, MyInfoActivity.class);
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ResourceUtil.getResourceId(ModifyInfoActivity.this, "layout",
				"layout_modify_info_activity"));
		accountNameText = (TextView) findViewById(ResourceUtil.getResourceId(ModifyInfoActivity.this, "id", "accountNameTxt"));
		accountNumText = (TextView) findViewById(ResourceUtil.getResourceId(ModifyInfoActivity.this, "id", "accountNumTxt"));
		accountBankText = (TextView) findViewById(ResourceUtil.getResourceId(ModifyInfoActivity.this, "id", "accountBankTxt"));
		accountPheText = (TextView) findViewById(ResourceUtil.getResourceId(ModifyInfoActivity.this, "id", "accountPheTxt"));

		accountNameText.setText("收款姓名   "+AppConfig.accountName);
		accountNumText.setText("收款账号   "+AppConfig.accountNo);
		accountBankText.setText("开户银行   "+AppConfig.bankName);
		// getInstance is called before the static phone number read.
		SessionManager.getInstance(ModifyInfoActivity.this);
		accountPheText.setText("手机号   "+SessionManager.getPhoneNumber());

		intent = new Intent();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

}
