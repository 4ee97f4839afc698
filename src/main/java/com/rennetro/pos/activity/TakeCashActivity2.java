package com.rennetro.pos.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rennetro.pos.task.TakeCashTask;
import com.rennetro.pos.util.ResourceUtil;

/**
 * 提款确认：显示提款金额，输入登录密码后提交。
 */
public class TakeCashActivity2 extends Activity {
	private String tag;
	private String cashSum;
	private EditText pwdInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getResourceId(this, "layout", "take_cash"));
		tag = getIntent().getExtras().getString("tag");
		cashSum = getIntent().getExtras().getString("cashSum");
		((TextView) findViewById(ResourceUtil.getResourceId(this, "id", "cashSumTxt"))).setText(cashSum + "元");
		pwdInput = (EditText) findViewById(ResourceUtil.getResourceId(this, "id", "pwdTxt"));
	}

	public void back(View v) {
		finish();
	}

	public void submit(View v) {
		String pwd = pwdInput.getText().toString();
		if (pwd.equals("")) {
			Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
		} else {
			new TakeCashTask(this, cashSum, tag, pwd).execute();
		}
	}
}
